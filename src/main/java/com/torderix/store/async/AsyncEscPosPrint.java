/*
 * Runs an ESC/POS print job off the UI thread and reports the outcome to the user. onPreExecute
 * opens a non-cancelable horizontal progress dialog. doInBackground builds an EscPosPrinter from
 * the connection and sizes held in the first AsyncEscPosPrinter argument, prints each of its texts
 * and publishes step codes, which onProgressUpdate turns into dialog messages. onPostExecute
 * closes the dialog, shows a toast for the finish code and calls the optional OnPrintFinished
 * callback. AsyncTask runs these in that order, the background step on a worker thread and the
 * rest on the UI thread, sharing the dialog and the weakly held context.
 */
package com.torderix.store.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.lang.ref.WeakReference;

/**
 * Abstract class to use for any kind of printer connection.
 * This class manages UI spinner.
 * Override this class to execute task on the current printer connection.
 */
public abstract class AsyncEscPosPrint extends AsyncTask<AsyncEscPosPrinter, Integer, AsyncEscPosPrint.PrinterStatus> {
    /**
     * Finish codes carried by PrinterStatus; onPostExecute maps each to a toast, and any code
     * other than FINISH_SUCCESS reaches OnPrintFinished.onError as codeException.
     */
    public static final int FINISH_SUCCESS = 1;
    public static final int FINISH_NO_PRINTER = 2;
    public static final int FINISH_PRINTER_DISCONNECTED = 3;
    public static final int FINISH_PARSER_ERROR = 4;
    public static final int FINISH_ENCODING_ERROR = 5;
    public static final int FINISH_BARCODE_ERROR = 6;

    /**
     * Step codes sent through publishProgress; onProgressUpdate also uses the code itself as the
     * bar position against a maximum of PROGRESS_PRINTED, so PROGRESS_PRINTING puts the bar at 3
     * of 4.
     */
    protected static final int PROGRESS_CONNECTING = 1;
    protected static final int PROGRESS_CONNECTED = 2;
    protected static final int PROGRESS_PRINTING = 3;
    protected static final int PROGRESS_PRINTED = 4;

    /**
     * Called from onPostExecute on the UI thread, and only while the context is still reachable.
     */
    public static abstract class OnPrintFinished {
        /**
         * Executed when the print is done with no error.
         *
         * @param asyncEscPosPrinter The printer.
         */
        public abstract void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter);

        /**
         * Executed when the error appears during the print.
         *
         * @param asyncEscPosPrinter The printer.
         * @param codeException      The exception code.
         */
        public abstract void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException);
    }

    private String noPrinter = "Nenhuma impressora foi localizada";

    /**
     * The context is held weakly so a pending task does not keep it alive; once it has been
     * collected, no dialog is created and no toast or callback runs.
     */
    protected WeakReference<Context> weakContext;
    protected ProgressDialog dialog;
    protected OnPrintFinished onPrintFinished;

    /**
     * Instantiate the params for the print spinner.
     *
     * @param context The current context.
     */
    public AsyncEscPosPrint(Context context) {
        this(context, null);
    }

    /**
     * onPrintFinished may be null, in which case only the toast reports the result.
     */
    public AsyncEscPosPrint(Context context, AsyncEscPosPrint.OnPrintFinished onPrintFinished) {
        this.weakContext = new WeakReference<>(context);
        this.onPrintFinished = onPrintFinished;
    }

    /**
     * Use this method to continue the printing process when
     * printer connection opening async task is finished.
     *
     * @param printerData The printer data.
     * @return The PrinterStatus object containing the printer data and the finish status code.
     */
    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... printerData) {
        // With no argument there is no printer, so the status carries a null printer.
        if (printerData.length == 0) {
            return new PrinterStatus(null, FINISH_NO_PRINTER);
        }

        this.publishProgress(PROGRESS_CONNECTING);

        AsyncEscPosPrinter asyncEscPosPrinter = printerData[0];
        DeviceConnection printerConnection = asyncEscPosPrinter.getPrinterConnection();

        try {
            // A missing connection also yields FINISH_NO_PRINTER with a null printer, and onError
            // then receives that null.
            if (printerConnection == null) {
                return new PrinterStatus(null, FINISH_NO_PRINTER);
            }

            // Texts are encoded with the CP860 code page; the printer takes its dpi, paper width
            // in millimetres and characters per line from the AsyncEscPosPrinter.
            EscPosPrinter printer = new EscPosPrinter(printerConnection, asyncEscPosPrinter.getPrinterDpi(), asyncEscPosPrinter.getPrinterWidthMM(), asyncEscPosPrinter.getPrinterNbrCharactersPerLine(), new EscPosCharsetEncoding("CP860", 2));

            this.publishProgress(PROGRESS_PRINTING);

            String[] textsToPrint = asyncEscPosPrinter.getTextsToPrint();
            // Texts print in array order, each followed by a 500 ms pause, so three texts add at
            // least 1.5 s; an empty array prints nothing and still ends in FINISH_SUCCESS.
            for (String item : textsToPrint) {
                printer.printFormattedText(item, 5);
                Thread.sleep(500);
            }

            this.publishProgress(PROGRESS_PRINTED);
        } catch (EscPosConnectionException e) {
            e.printStackTrace();
            return new PrinterStatus(asyncEscPosPrinter, FINISH_PRINTER_DISCONNECTED);
        } catch (EscPosParserException e) {
            e.printStackTrace();
            return new PrinterStatus(asyncEscPosPrinter, FINISH_PARSER_ERROR);
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
            return new PrinterStatus(asyncEscPosPrinter, FINISH_ENCODING_ERROR);
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
            return new PrinterStatus(asyncEscPosPrinter, FINISH_BARCODE_ERROR);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new PrinterStatus(asyncEscPosPrinter, FINISH_SUCCESS);
    }

    /**
     * Create and show a progress dialog.
     */
    @Override
    protected void onPreExecute() {
        // The null check keeps a repeated call from opening a second dialog; onPostExecute clears
        // the field again.
        if (dialog == null) {
            Context context = weakContext.get();
            if (context == null) {
                return;
            }

            this.dialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            this.dialog.setTitle("Imprimindo...");
            this.dialog.setMessage("...");
            this.dialog.setProgressNumberFormat("%1d / %2d");
            // Not cancelable, so only onPostExecute can close it.
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.dialog.show();
        }
    }

    /**
     * Set different messages depending on the current printing process step.
     *
     * @param progress The printing process code.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // PROGRESS_CONNECTED has a message but this class's doInBackground does not publish it; a
        // code matching no case keeps the previous message but still moves the bar.
        switch (progress[0]) {
            case PROGRESS_PRINTED:
                this.dialog.setMessage("Finalizado!");
                break;
            case PROGRESS_CONNECTING:
                this.dialog.setMessage("Conectando...");
                break;
            case PROGRESS_CONNECTED:
                this.dialog.setMessage("Conectada...");
                break;
            case PROGRESS_PRINTING:
                this.dialog.setMessage("Imprimindo...");
                break;
        }
        this.dialog.setProgress(progress[0]);
        this.dialog.setMax(PROGRESS_PRINTED);
    }

    /**
     * Display a toast to notice about the print process error or success.
     *
     * @param result The PrinterStatus object containing the printer data and the finish status code.
     */
    @Override
    protected void onPostExecute(PrinterStatus result) {
        this.dialog.dismiss();
        // Clearing the field lets the null check in onPreExecute build a fresh dialog.
        this.dialog = null;

        Context context = weakContext.get();
        // Returning here skips the OnPrintFinished callback as well as the toast.
        if (context == null) {
            return;
        }

        // Each toast sits in its own try block so a failure to display it does not stop the
        // callback below; codes not listed show no toast.
        switch (result.getPrinterStatus()) {
            case FINISH_SUCCESS:
                try {
                    Toast.makeText(context, "Impresso com sucesso", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                break;
            case FINISH_NO_PRINTER:
                try {
                    Toast.makeText(context, "A impressora não foi localizada", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                break;
            case FINISH_PRINTER_DISCONNECTED:
                try {
                    Toast.makeText(context, "Impressora desconectada", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                break;
            case FINISH_PARSER_ERROR:
                try {
                    Toast.makeText(context, "Formato de texto inválido", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                break;
            case FINISH_ENCODING_ERROR:
                try {
                    Toast.makeText(context, "Existe um problema com a codificação de caracteres", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                break;
            case FINISH_BARCODE_ERROR:
                try {
                    Toast.makeText(context, "Não foi possível gerar o código de barras", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                break;
        }

        // Success goes to onSuccess; every other code, including FINISH_NO_PRINTER with its null
        // printer, goes to onError.
        if (this.onPrintFinished != null) {
            if (result.getPrinterStatus() == AsyncEscPosPrint.FINISH_SUCCESS) {
                this.onPrintFinished.onSuccess(result.getAsyncEscPosPrinter());
            } else {
                this.onPrintFinished.onError(result.getAsyncEscPosPrinter(), result.getPrinterStatus());
            }
        }
    }

    /**
     * Result passed from doInBackground to onPostExecute: the print job (null when there was none)
     * and one of the FINISH_ codes.
     */
    public static class PrinterStatus {

        private AsyncEscPosPrinter asyncEscPosPrinter;
        private int printerStatus;

        public PrinterStatus(AsyncEscPosPrinter asyncEscPosPrinter, int printerStatus){
            this.asyncEscPosPrinter = asyncEscPosPrinter;
            this.printerStatus = printerStatus;
        }

        public AsyncEscPosPrinter getAsyncEscPosPrinter() {
            return asyncEscPosPrinter;
        }

        public int getPrinterStatus() {
            return printerStatus;
        }
    }
}
