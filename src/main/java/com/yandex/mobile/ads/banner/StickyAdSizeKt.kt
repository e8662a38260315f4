/*
 * Builds a sticky banner size for a width, letting a size type from the ad configuration choose
 * the height calculator.
 */
package com.yandex.mobile.ads.banner

import android.content.Context
import com.yandex.mobile.ads.impl.AdConfigProvider
import com.yandex.mobile.ads.impl.AdSizeType
import com.yandex.mobile.ads.impl.BannerHeightCalculatorFactory

fun computeStickyAdSize(context: Context, width: Int): AdSize {
    val adConfigurationProvider = AdConfigProvider.getInstance()

    val adConfiguration = adConfigurationProvider.getAdConfiguration(context)
    val parameterValue = adConfiguration?.getParameterValue()

    val adSizeType = AdSizeType.fromValue(parameterValue)
    // Without a resolved type, the standard sticky size for this width is used.
    return if (adSizeType == null) {
        AdSize.stickySize(width)
    } else {
        val bannerHeightCalculator = BannerHeightCalculatorFactory.create(adSizeType)
        // Width is kept as passed; only height is computed.
        val height = bannerHeightCalculator.calculateHeight(context, width)
        AdSize(width, height, 4)
    }
}
