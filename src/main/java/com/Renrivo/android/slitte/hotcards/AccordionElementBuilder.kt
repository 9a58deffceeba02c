/*
 * Collects display settings for one accordion card through chained setters and turns them into an
 * AccordionElement in build. Titles with a "##ts=" marker are rewritten when they are set. The
 * text before the first "#" is kept, and a German relative or calendar date phrase built from the
 * marker's epoch milliseconds is appended. build passes the plain values to the AccordionElement
 * constructor. It then applies the two view colors only when they differ from the -1 default, and
 * picks the title text color from the clickable color's luminance.
 */
package com.Renrivo.android.slitte.hotcards

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils

import androidx.core.graphics.ColorUtils

import com.renrivo.javaLogger.Log

import java.util.Calendar
import java.util.Date

import org.joda.time.DateTime

/**
 * Every color field and colorMode default to -1; build treats -1 as unset for the two view colors.
 */
class AccordionElementBuilder(
        private val context: Context,
        private var title: String = "",
        private var subtitle: String = "",
        private var url: String = "",
        private var imageUrl: String = "",
        private var clickableViewColor: Int = -1,
        private var expandableViewColor: Int = -1,
        private var reservationId: String = "",
        private var colorMode: Int = -1,
        private var isLastCard: Boolean = false,
        private var titleTextColor: Int = -1
) {

    fun setTitle(title: String): AccordionElementBuilder {
        // Only titles holding the marker are parsed. If the time cannot be read, just the text
        // before the first "#" is stored.
        if (title.contains("##ts=")) {
            this.title = formatTitleDate(title)
        } else {
            this.title = title
        }
        return this
    }

    fun setSubtitle(subtitle: String): AccordionElementBuilder {
        this.subtitle = subtitle
        return this
    }

    fun setUrl(url: String): AccordionElementBuilder {
        this.url = url
        return this
    }

    fun setImageUrl(imageUrl: String): AccordionElementBuilder {
        this.imageUrl = imageUrl
        return this
    }

    fun setClickableViewColor(color: Int): AccordionElementBuilder {
        this.clickableViewColor = color
        return this
    }

    fun setExpandableViewColor(color: Int): AccordionElementBuilder {
        this.expandableViewColor = color
        return this
    }

    fun setReservationId(reservationId: String): AccordionElementBuilder {
        this.reservationId = reservationId
        return this
    }

    fun setColorMode(colorMode: Int): AccordionElementBuilder {
        this.colorMode = colorMode
        return this
    }

    fun setIsLastCard(lastCard: Boolean): AccordionElementBuilder {
        this.isLastCard = lastCard
        return this
    }

    fun build(): ExpandableView {
        val view = AccordionElement(
                context = context,
                url = url,
                title = title,
                imgUrl = imageUrl,
                reservationId = reservationId,
                colorMode = colorMode,
                isLastCard = isLastCard
        )
        // -1 marks an unset color, so the view's color setter is skipped for it.
        if (clickableViewColor != -1) {
            view.setClickableViewColor(clickableViewColor)
        }
        if (expandableViewColor != -1) {
            view.setExpandableViewColor(expandableViewColor)
        }
        titleTextColor = -1
        // Luminance runs from 0 to 1; above 0.3 the title is drawn black, otherwise -1 is passed
        // on. The default -1 is opaque white as an ARGB int, with luminance 1.0, so it also gives
        // a black title.
        if (ColorUtils.calculateLuminance(clickableViewColor) > 0.3) {
            titleTextColor = Color.BLACK
        }
        view.setTitleTextColor(titleTextColor)
        return view
    }

    /**
     * Returns the text before the first "#" followed by a phrase for the timestamp. If the digits
     * cannot be read as a Long it returns just that prefix, and if there is no "#" at all it
     * returns the whole title.
     */
    private fun formatTitleDate(title: String): String {
        var formattedTitle: String
        var cardDate: Calendar
        var month: String
        var year: String
        var day: String
        try {
            val cardTitle = title.substring(0, title.indexOf("#"))
            formattedTitle = cardTitle
        } catch (e: Exception) {
            Log.w(TAG, e, "Couldn't parse card title")
            return title
        }

        try {
            // Every digit after the "##ts=" marker is joined and read as epoch milliseconds. If
            // there are no digits, or too many to fit a Long, toLong throws and only the prefix is
            // returned.
            val digits = title.substringAfter("##ts=").filter { it.isDigit() }
            val milliseconds = digits.toLong()
            // currentDate is only used for the year comparison; the day checks go through
            // DateUtils.isToday on the Joda DateTime shifted by a day.
            val currentDate = Calendar.getInstance()
            cardDate = Calendar.getInstance()
            cardDate.setTimeInMillis(milliseconds)

            val date = Date()
            date.setTime(milliseconds)
            val oldDateTime = DateTime(date)

            formattedTitle += when {
                DateUtils.isToday(oldDateTime.millis) -> {
                    day = String.format("%02d", cardDate.get(Calendar.HOUR_OF_DAY))
                    month = String.format("%02d", cardDate.get(Calendar.MINUTE))
                    "zu heute " + day + ":" + month + " Uhr"
                }
                // If the moment one day earlier is today, the card is tomorrow. Here the variables
                // named day and month hold the hour and minute, so 9:05 gives "zu morgen 09:05
                // Uhr".
                DateUtils.isToday(oldDateTime.minusDays(1).millis) -> {
                    day = String.format("%02d", cardDate.get(Calendar.HOUR_OF_DAY))
                    month = String.format("%02d", cardDate.get(Calendar.MINUTE))
                    "zu morgen " + day + ":" + month + " Uhr"
                }
                // If shifting forward one day lands on today, the card date was yesterday.
                DateUtils.isToday(oldDateTime.plusDays(1).millis) -> {
                    day = String.format("%02d", cardDate.get(Calendar.HOUR_OF_DAY))
                    month = String.format("%02d", cardDate.get(Calendar.MINUTE))
                    "zu gestern " + day + ":" + month + " Uhr"
                }
                // Outside the three-day window, a date in the current year gets only day and
                // month. Calendar's zero-based MONTH is raised by one, so day 3 of month index 0
                // prints "zum 03.01.".
                cardDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) -> {
                    day = String.format("%02d", cardDate.get(Calendar.DAY_OF_MONTH))
                    month = String.format("%02d", cardDate.get(Calendar.MONTH) + 1)
                    "zum " + day + "." + month + "."
                }
                else -> {
                    day = String.format("%02d", cardDate.get(Calendar.DAY_OF_MONTH))
                    month = String.format("%02d", cardDate.get(Calendar.MONTH) + 1)
                    // Other years add a four-digit year after the month.
                    year = String.format("%04d", cardDate.get(Calendar.YEAR))
                    "zum " + day + "." + month + "." + year
                }
            }

        } catch (e:Exception) {
            Log.w(TAG, e, "Couldn't parse card title")
        }

        return formattedTitle
    }

    companion object {
        private val TAG = AccordionElementBuilder::class.java.name
    }
}
