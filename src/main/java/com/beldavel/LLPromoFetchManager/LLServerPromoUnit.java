/*
 * Holds the five string fields of one promo unit, filled by LLPromoConfigRequestTask.parse;
 * toString prints them all for debug logs.
 */
package com.beldavel.LLPromoFetchManager;

/**
 * One promo unit of the server's config.
 */
public class LLServerPromoUnit
{
    public String promoId;
    public String placement;
    public String urlApp;
    public String urlBrowser;
    public String promoType;

    @Override
    public String toString() {
        return "LLServerPromoUnit{promoId=" + promoId + ", placement=" + placement + ", urlApp=" + urlApp
                + ", urlBrowser=" + urlBrowser + ", promoType=" + promoType + "}";
    }
}
