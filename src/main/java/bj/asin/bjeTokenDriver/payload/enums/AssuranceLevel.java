package bj.asin.bjeTokenDriver.payload.enums;

/**
 * Three assurance levels, declared from lowest to highest.
 */
public enum AssuranceLevel {
    LOW,
    SUBSTANTIAL,
    HIGH
}
