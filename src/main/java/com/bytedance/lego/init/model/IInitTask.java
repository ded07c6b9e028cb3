package com.bytedance.lego.init.model;

/**
 * One init task; the scheduler creates it by class name with its no-arg constructor.
 */
public abstract class IInitTask implements Runnable {
    @Override
    public abstract void run();
}
