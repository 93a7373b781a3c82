/*
 * Binds a list of Retirada records to rows of the listar_retiradas layout, one row per element,
 * and shows each record's customer name, code, amount and date as plain text.
 */
package co.mz.etickets.cashout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.mz.etickets.R

/**
 * Keeps the list reference it is given rather than a copy, so the owner can change the list's
 * contents and then call notifyDataSetChanged to refresh the rows.
 */
class RetiradaAdapter(private val list: List<Retirada>) :
    RecyclerView.Adapter<RetiradaAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtName)
        val qr: TextView = view.findViewById(R.id.txtQr)
        val valor: TextView = view.findViewById(R.id.txtValor)
        val date: TextView = view.findViewById(R.id.txtDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listar_retiradas, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.name.text = item.nomeCliente
        holder.qr.text = item.qrCliente
        holder.valor.text = item.valorRetirado
        holder.date.text = item.dataRetirada
    }
}
