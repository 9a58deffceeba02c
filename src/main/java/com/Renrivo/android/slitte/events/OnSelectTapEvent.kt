/*
 * Describes a selection target, identified by a numeric id, a position, a name, a text or a url,
 * together with a free-form params string and behaviour flags. Each secondary constructor fills
 * only the fields for the TapEventType it accepts and leaves the rest at their defaults. A
 * constructor given a kind it does not handle leaves type null and drops the value. Outside code
 * can change only url, so a consumer should branch on type before reading tappID, position, name
 * or text.
 */
package com.Renrivo.android.slitte.events

class OnSelectTapEvent {
    /**
     * JvmName renames the generated getters to tappIDValue and positionValue, so they do not clash
     * on the JVM with the explicit getTappID() and getPosition() at the end of the class.
     */
    @get:JvmName("tappIDValue") var tappID: Int = 0
        private set
    @get:JvmName("positionValue") var position: Int = 0
        private set
    var isUiChoosen:Boolean = false
        private set
    var isOnlyNormalTapp: Boolean = false
        private set
    var isNoDefaultSelect: Boolean = false
        private set
    var isSelectFromHistory: Boolean = false
        private set
    var type: TapEventType? = null
        private set
    /**
     * This is the only property with a public setter; it is null unless the url constructor sets
     * it or a caller assigns it later.
     */
    var url: String? = null
    var name: String? = null
        private set
    var text: String? = null
        private set
    var params: String? = null
        private set
    /**
     * Stays true unless a constructor that takes menuForceClose overrides it.
     */
    var isMenuForceClose:Boolean = true
        private set

    /**
     * UNKNOWN comes only from the string constructors that take no type. FIRSTTAPP is accepted
     * only by the four-argument Int constructor.
     */
    enum class TapEventType {
        NAME,
        TEXT,
        TAPPID,
        POSITION,
        UNKNOWN,
        FIRSTTAPP
    }

    constructor(
        value: Int,
        params: String?,
        type: TapEventType,
        isOnlyNormalTapp: Boolean,
        isNoDefaultSelect: Boolean,
        isSelectFromHistory: Boolean
    ) {
        this.params = params
        this.isNoDefaultSelect = isNoDefaultSelect
        this.isSelectFromHistory = isSelectFromHistory
        // Only TAPPID and POSITION are stored here, and isOnlyNormalTapp is kept only for
        // POSITION. Any other type leaves this.type null and discards value.
        when (type) {
            TapEventType.TAPPID -> {
                this.type = TapEventType.TAPPID
                tappID = value
            }
            TapEventType.POSITION -> {
                this.type = TapEventType.POSITION
                position = value
                this.isOnlyNormalTapp = isOnlyNormalTapp
            }
            else -> {
            }
        }
    }

    /**
     * Same as the previous constructor, except that isSelectFromHistory stays false.
     */
    constructor(value: Int, params: String?, type: TapEventType, isOnlyNormalTapp: Boolean, isNoDefaultSelect: Boolean) {
        this.params = params
        this.isNoDefaultSelect = isNoDefaultSelect
        when (type) {
            TapEventType.TAPPID -> {
                this.type = TapEventType.TAPPID
                tappID = value
            }
            TapEventType.POSITION -> {
                this.type = TapEventType.POSITION
                position = value
                this.isOnlyNormalTapp = isOnlyNormalTapp
            }
            else -> {
            }
        }
    }

    constructor(value: String?, params: String?) {
        this.params = params
        type = TapEventType.UNKNOWN
        name = value
        text = value
        // For example, "7" gives tappID 7 and position 7, while "abc" or null gives
        // Integer.MIN_VALUE for both; name and text keep the raw string in every case.
        val tappIDValue = value?.toIntOrNull()
        tappID = tappIDValue ?: Integer.MIN_VALUE
        val postitionValue = value?.toIntOrNull()
        position = postitionValue ?: Integer.MIN_VALUE
    }

    /**
     * NAME goes to name and TEXT goes to text; any other type leaves this.type null.
     */
    constructor(value: String?, params: String?, menuForceClose: Boolean, type: TapEventType) {
        this.params = params
        this.isMenuForceClose = menuForceClose
        when (type) {
            TapEventType.NAME -> {
                this.type = TapEventType.NAME
                name = value
            }
            TapEventType.TEXT -> {
                this.type = TapEventType.TEXT
                text = value
            }
            else -> {
            }
        }
    }

    constructor(value: Int, params: String?, menuForceClose: Boolean, type: TapEventType, isOnlyNormalTapp: Boolean) {
        this.params = params
        this.isMenuForceClose = menuForceClose
        when (type) {
            TapEventType.TAPPID -> {
                this.type = TapEventType.TAPPID
                tappID = value
            }
            TapEventType.POSITION -> {
                this.type = TapEventType.POSITION
                position = value
                this.isOnlyNormalTapp = isOnlyNormalTapp
            }
            else -> {
            }
        }
    }

    /**
     * Uses the same parsing as the two-argument string constructor, plus the menuForceClose
     * override.
     */
    constructor(value: String?, params: String?, menuForceClose: Boolean) {
        this.isMenuForceClose = menuForceClose
        this.params = params
        type = TapEventType.UNKNOWN
        name = value
        text = value
        val tappIDValue = value?.toIntOrNull()
        tappID = tappIDValue ?: Integer.MIN_VALUE
        val postitionValue = value?.toIntOrNull()
        position = postitionValue ?: Integer.MIN_VALUE
    }

    constructor(value: Int, params: String?, type: TapEventType, isOnlyNormalTapp: Boolean) {
        this.params = params
        isMenuForceClose = true
        when (type) {
            TapEventType.TAPPID -> {
                this.type = TapEventType.TAPPID
                tappID = value
            }
            TapEventType.POSITION -> {
                this.type = TapEventType.POSITION
                position = value
                this.isOnlyNormalTapp = isOnlyNormalTapp
            }
            // FIRSTTAPP reuses tappID, so only type tells it apart from TAPPID.
            TapEventType.FIRSTTAPP -> {
                this.type = TapEventType.FIRSTTAPP
                tappID = value
            }
            else -> {
            }
        }
    }

    /**
     * This is the only constructor that sets isUiChoosen; every other path leaves it false.
     */
    constructor(isUiChoosen:Boolean, value: Int, params: String?, type: TapEventType, isOnlyNormalTapp: Boolean) {
        this.params = params
        this.isUiChoosen = isUiChoosen
        when (type) {
            TapEventType.TAPPID -> {
                this.type = TapEventType.TAPPID
                tappID = value
            }
            TapEventType.POSITION -> {
                this.type = TapEventType.POSITION
                position = value
                this.isOnlyNormalTapp = isOnlyNormalTapp
            }
            else -> {
            }
        }
    }

    /**
     * Behaves like the menuForceClose string constructor, but isMenuForceClose keeps its default
     * of true.
     */
    constructor(value: String?, params: String?, type: TapEventType) {
        this.params = params
        when (type) {
            TapEventType.NAME -> {
                this.type = TapEventType.NAME
                name = value
            }
            TapEventType.TEXT -> {
                this.type = TapEventType.TEXT
                text = value
            }
            else -> {
            }
        }
    }

    /**
     * Here type stays null and tappID and position stay 0.
     */
    constructor(url: String) {
        this.url = url
    }

    /**
     * Returns the same value as the tappIDValue getter, which is 0 or Integer.MIN_VALUE for events
     * that did not store an id.
     */
    fun getTappID(): Int {
        return tappID
    }

    fun getPosition(): Int {
        return position
    }
}
