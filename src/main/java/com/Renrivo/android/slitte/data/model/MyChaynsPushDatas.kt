package com.Renrivo.android.slitte.data.model

/**
 * The per-site push list, stored as JSON under PREF_SETTINGS_MYCHAYNS_PUSH.
 */
class MyChaynsPushDatas {
    var datas: ArrayList<MyChaynsPushData> = ArrayList()
}
