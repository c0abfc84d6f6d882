package com.zenratia.roth

import android.appwidget.AppWidgetProvider
import android.content.Context

// Declaration only until issue 9 (home-screen widgets) is done.
class CalendarWidget : AppWidgetProvider() {
    companion object {
        fun refresh(ctx: Context): Unit = TODO("issue 9: CalendarWidget")
    }
}
