package com.beldavel.LLPromoFetchManager;

import java.util.List;

/**
 * The promo server's config: its version and its units.
 */
public class LLServerPromoConfig
{
    public int version;
    public List<LLServerPromoUnit> promoUnit;

    @Override
    public String toString() {
        return "LLServerPromoConfig{version=" + version + ", promoUnit=" + promoUnit + "}";
    }
}
