/*
 * Shows a fixed list of VendaResumo sale summaries as rows inflated from listar_vendas, filling
 * client name, QR, total and date, and hands the tapped summary to the caller's onClick.
 */
package co.mz.etickets.shop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R

class VendasAdapter(
    private val lista: List<VendaResumo>,
    private val onClick: (VendaResumo) -> Unit
) : RecyclerView.Adapter<VendasAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listar_vendas, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = lista.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val venda = lista[position]

        holder.txtCliente.text = venda.nomeCliente
        holder.txtQr.text = "QR: ${venda.qrCliente}"
        // Rounds the total to whole units with the MT suffix, so 1250.6 shows as "1251 MT".
        holder.txtTotal.text = "%.0f MT".format(venda.total)
        holder.txtData.text = venda.data

        // Set on every bind so that a recycled row reports the sale now at its position, not the
        // one it first showed.
        holder.itemView.setOnClickListener {
            onClick(venda)
        }
    }

    /**
     * Looks up the four text views once per inflated row, so binding only assigns text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtCliente: TextView = view.findViewById(R.id.txtCliente)
        val txtQr: TextView = view.findViewById(R.id.txtQr)
        val txtTotal: TextView = view.findViewById(R.id.txtTotal)
        val txtData: TextView = view.findViewById(R.id.txtData)
    }
}
