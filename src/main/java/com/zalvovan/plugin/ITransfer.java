package com.zalvovan.plugin;

/** A kit that takes messages from the others through Transfer, by its kit name. */
public interface ITransfer {
    /**
     * The key Transfer files the kit under. A later kit with the same name replaces the earlier
     * one.
     */
    String getKitName();

    /**
     * Runs on the thread that called Transfer.send.
     */
    void onReceived(Transfer.TransferMessage transferMessage);
}
