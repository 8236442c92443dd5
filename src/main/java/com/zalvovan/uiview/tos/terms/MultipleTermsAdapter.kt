package com.zalvovan.uiview.tos.terms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.zalvovan.termsofservice.R

/**
 * The rows of MultipleTermsDialog: a check box a terms (its title, required or optional) and, for
 * terms with a page, a button that shows it. onEnabled hears whether every required terms is
 * checked, on each change.
 */
internal class MultipleTermsAdapter(
    private val onDetail: (View, TermsData, Int) -> Unit,
    private val onEnabled: (Boolean) -> Unit,
    private val onCheck: (View, TermsData, Int, Boolean) -> Unit
) : RecyclerView.Adapter<MultipleTermsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.requireViewById(R.id.nm_tos_item_check)
        val detail: View = view.requireViewById(R.id.nm_tos_item_detail)
    }

    var items: List<TermsData> = listOf()
        private set

    fun submitList(list: List<TermsData>) {
        items = list
        notifyDataSetChanged()
        onEnabled(items.all { !it.isRequired || it.checked })
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.nm_tos_multiple_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val termsData = items[position]
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = termsData.titleAndRequired
        holder.check.isChecked = termsData.checked
        holder.check.setOnCheckedChangeListener { view, isChecked ->
            termsData.checked = isChecked
            onCheck(view, termsData, position, isChecked)
            onEnabled(items.all { !it.isRequired || it.checked })
        }
        holder.detail.visibility = if (termsData.isExistContent) View.VISIBLE else View.GONE
        holder.detail.setOnClickListener { onDetail(it, termsData, position) }
    }
}
