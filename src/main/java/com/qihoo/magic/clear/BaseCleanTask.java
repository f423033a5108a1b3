package com.qihoo.magic.clear;

/**
 * A scheduled clean for one package: it runs only while isEligible holds.
 */
abstract class BaseCleanTask {
    protected String targetPackage;

    public abstract boolean isEligible();
}
