/*
 * Holds one row of the stored settings table as plain fields with getters and setters;
 * DatabaseHelper.addUser writes each field to its column and getAuth fills them back from a query
 * by column position.
 */
package com.torderix.store.utils;

import java.io.Serializable;

/**
 * Implements Serializable with no custom methods, so all eleven fields are serialized by default.
 */
public class Auth implements Serializable {
    /**
     * Declared in the same order as the table columns, which getAuth reads by index 0 to 10.
     */
    private int cod;
    private int store;
    private String auth_key;
    private String keystore;
    private String title;
    /**
     * These int fields are 0 until set, and addUser stores that 0 as is.
     */
    private int autoprint;
    private int storeTables;
    private int resolution;
    private int width;
    private int chars;
    private int strict;

    public int getCod() {
        return cod;
    }

    public void setCod(int cod) {
        this.cod = cod;
    }

    public int getStore() {
        return store;
    }

    public void setStore(int store) {
        this.store = store;
    }

    public String getAuth_key() {
        return auth_key;
    }

    public void setAuth_key(String auth_key) {
        this.auth_key = auth_key;
    }

    /**
     * The accessors are named KeyStore while the field and column are keystore; DatabaseHelper
     * uses these accessor names.
     */
    public String getKeyStore() {
        return keystore;
    }

    public void setKeyStore(String keystore) {
        this.keystore = keystore;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAutoprint() {
        return this.autoprint;
    }

    public void setAutoprint(int autoprint) {
        this.autoprint = autoprint;
    }

    public int getStoreTables() {
        return this.storeTables;
    }

    public void setStoreTables(int storeTables) {
        this.storeTables = storeTables;
    }

    public int getResolution() {
        return this.resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getChars() {
        return this.chars;
    }

    public void setChars(int chars) {
        this.chars = chars;
    }

    public int getStrict() {
        return this.strict;
    }

    public void setStrict(int strict) {
        this.strict = strict;
    }

}
