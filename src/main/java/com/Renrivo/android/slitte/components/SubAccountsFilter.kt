/*
 * Narrows the menu's full account list to names containing the typed text, case-insensitively, and
 * resizes the list view to fit. performFiltering, which Filter runs on a worker thread, collects
 * matches into the menu's filteredArrayAccounts; publishResults, on the UI thread, hands them to
 * the adapter and sets the list height before requesting layout.
 */
package com.Renrivo.android.slitte.components

import android.content.res.Resources
import android.widget.Filter
import android.widget.LinearLayout

import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount
import com.Renrivo.android.slitte.R

import java.util.Locale

internal class SubAccountsFilter(
    private val adapter: AccountsMenu.SubAccountsArrayAdapter,
    val menu: AccountsMenu
) : Filter() {

    override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
        if (results.count == 0) {
            adapter.accountsList = ArrayList()
            adapter.notifyDataSetChanged()
        } else {
            adapter.accountsList = results.values as ArrayList<GuardedAccount>
            adapter.notifyDataSetChanged()
        }

        menu.listviewParams = menu.accountsListView.getLayoutParams() as LinearLayout.LayoutParams
        val listSize = adapter.accountsList?.size!!
        // More than seven items cap the height at menuMaxHeight; otherwise it is item height times
        // count plus 30 dp, e.g. 3 items of 56 px at density 2 give 168 + 60 = 228 px.
        if (listSize > 7) {
            menu.listviewParams.height = menu.menuMaxHeight
        } else {
            val itemHeight = adapter.mContext.resources.getDimension(R.dimen.account_menu_item_height)
            val height = itemHeight * listSize
            val padding = (30 * Resources.getSystem().displayMetrics.density).toInt()
            menu.listviewParams.height = height.toInt() + padding
        }

        menu.accountsListView.requestLayout()
        menu.contentLayout.requestLayout()
    }

    override fun performFiltering(_constraint: CharSequence): Filter.FilterResults {
        val constraint = _constraint.toString().lowercase(Locale.getDefault())
        val results = Filter.FilterResults()

        menu.filteredArrayAccounts = mutableListOf()
        if (constraint.isEmpty()) {
            results.count = menu.fullAccountsList?.size!!
            results.values = menu.fullAccountsList
        } else {
            menu.fullAccountsList!!.let {
                for (i in it) {
                    // Matching runs on first and last name joined by a space, so a constraint like
                    // "a b" matches firstname "a" with lastname "b".
                    val compact = i.firstname + " " + i.lastname
                    val name = compact.lowercase(Locale.getDefault())
                    if (name.contains(constraint)) {
                        menu.filteredArrayAccounts.add(i)
                    }
                }
            }

            results.count = menu.filteredArrayAccounts.size
            results.values = menu.filteredArrayAccounts
        }

        return results
    }
}
