/*
 * Shows a list of Bilhete rows in a RecyclerView, each inflated from listar_bilhetes and bound by
 * position. In edit mode the plus and minus buttons change the quantity directly on the Bilhete
 * objects in the given list, so the caller's list holds the selection. Otherwise the buttons are
 * hidden and the rows are read-only.
 */
package co.mz.etickets.boxoffice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.mz.etickets.R

import com.google.android.material.button.MaterialButton

class BilheteAdapter(
    private val lista: List<Bilhete>,
    private val modoEdicao: Boolean = true
) : RecyclerView.Adapter<BilheteAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listar_bilhetes, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = lista.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bilhete = lista[position]

        holder.nome.text = bilhete.nome
        holder.preco.text = "${bilhete.preco} MT"
        holder.qtd.text = bilhete.quantidade.toString()

        if (modoEdicao) {
            holder.btnMais.visibility = View.VISIBLE
            holder.btnMenos.visibility = View.VISIBLE

            // Each bind replaces the earlier listener, so a recycled holder only changes the item
            // at its current position.
            holder.btnMais.setOnClickListener {
                bilhete.quantidade++
                holder.qtd.text = bilhete.quantidade.toString()
            }

            holder.btnMenos.setOnClickListener {
                // The quantity never goes below zero, and a tap at zero does nothing.
                if (bilhete.quantidade > 0) {
                    bilhete.quantidade--
                    holder.qtd.text = bilhete.quantidade.toString()
                }
            }

        } else {
            // Oculta os botões fora do modo de edição
            holder.btnMais.visibility = View.GONE
            holder.btnMenos.visibility = View.GONE
        }
    }

    /**
     * Looks up the row's views once per holder, so binding does not repeat findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nome: TextView = view.findViewById(R.id.txtNome)
        val preco: TextView = view.findViewById(R.id.txtPreco)
        val qtd: TextView = view.findViewById(R.id.txtQtd)
        val btnMais: MaterialButton = view.findViewById(R.id.btnMais)
        val btnMenos: MaterialButton = view.findViewById(R.id.btnMenos)
    }
}
