/*
 * Callback contract with one argument-free method, updateView, for implementers.
 */
package com.zenrilix.ileberryapk.controller;

public interface ILBUpdateUsageStatsViewCallback {
    public void updateView();
}
