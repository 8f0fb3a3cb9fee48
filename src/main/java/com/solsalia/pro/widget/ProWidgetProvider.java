package com.solsalia.pro.widget;

import com.obvibex.callrecorder.widget.CallRecorderWidgetProvider;

/**
 * The Pro app's widget; the Pro config sets SettingsKeys.widgetLayout to widget_layout_pro.
 */
public class ProWidgetProvider extends CallRecorderWidgetProvider {
}
