package bj.asin.bjeTokenDriver.payload.enums;

/**
 * Four signature appearance kinds that SignProcess requires in its type field.
 */
public enum SignType {
    TRANSPARENT,
    ALIAS_NAME,
    IMAGE,
    IMAGE_TEXT
}
