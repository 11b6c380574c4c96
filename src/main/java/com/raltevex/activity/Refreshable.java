package com.raltevex.activity;

/**
 * Implemented by components whose content can be reloaded through refresh().
 */
public interface Refreshable {

    void refresh();

}
