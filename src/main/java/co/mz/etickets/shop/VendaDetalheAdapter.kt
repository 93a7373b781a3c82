/*
 * Binds a fixed list of VendaItem to rows inflated from listar_vendas_detalhe, each showing the
 * product name, the quantity and the price.
 */
package co.mz.etickets.shop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R

class VendaDetalheAdapter(
    private val lista: List<VendaItem>
) : RecyclerView.Adapter<VendaDetalheAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtNome: TextView = view.findViewById(R.id.txtNome)
        val txtQtd: TextView = view.findViewById(R.id.txtQtd)
        val txtPreco: TextView = view.findViewById(R.id.txtPreco)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listar_vendas_detalhe, parent, false)
        return ViewHolder(view)
    }

    /**
     * The row count follows the list passed in, which the adapter never changes.
     */
    override fun getItemCount(): Int = lista.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = lista[position]

        holder.txtNome.text = item.nomeProduto
        // A quantity of 3 shows as "3x".
        holder.txtQtd.text = "${item.quantidade}x"
        // Rounds to whole units without grouping, so 1499.6 shows as "1500 MT".
        holder.txtPreco.text = "%.0f MT".format(item.preco)
    }
}
