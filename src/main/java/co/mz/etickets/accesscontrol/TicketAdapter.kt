/*
 * Binds a fixed list of scanned tickets to rows of the listar_participantes layout, one row per
 * TicketScan showing its holder, email, code and scan time. The adapter only reads the list, so
 * new rows need a new adapter or a change notification from whoever changes the list.
 */
package co.mz.etickets.accesscontrol

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.mz.etickets.R

class TicketAdapter(private val list: List<TicketScan>) :
    RecyclerView.Adapter<TicketAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once when a row is inflated, so binding a reused row only sets
         * its text.
         */
        val name: TextView = view.findViewById(R.id.txtName)
        val email: TextView = view.findViewById(R.id.txtEmail)
        val codigo: TextView = view.findViewById(R.id.txtCodigo)
        val scanTime: TextView = view.findViewById(R.id.txtScanTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listar_participantes, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.name.text = item.holder
        holder.email.text = item.email
        holder.codigo.text = item.codigo
        holder.scanTime.text = item.scanTime
    }
}
