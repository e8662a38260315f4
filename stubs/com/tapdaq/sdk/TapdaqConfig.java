/*
 * Stand-in for the Tapdaq SDK, an ad service that no package registry serves: only what
 * LLTapdaqManager calls. See README.md.
 */
package com.tapdaq.sdk;

import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.Arrays;
import java.util.List;

public class TapdaqConfig {
    List<TapdaqPlacement> placements = Arrays.asList();

    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements) {
        this.placements = Arrays.asList(placements);
        return this;
    }
}
