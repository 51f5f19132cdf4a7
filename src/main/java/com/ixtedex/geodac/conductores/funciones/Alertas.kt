/*
 * Reads the messages of kind "alt" from the local database and shows them in the given
 * RecyclerView. A single AlertasAdapter is kept across calls, so repeated loads refresh the
 * existing list instead of building a new adapter.
 */
package com.ixtedex.geodac.conductores.funciones

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.objetos.Mensaje
import com.ixtedex.geodac.conductores.userinterface.adapter.AlertasAdapter

class Alertas(val ctx: Context, val rvalertas: RecyclerView) {

    var bdd : BaseDeDatos? = null
    lateinit var listAlertas:List<Mensaje>
    var adapter:AlertasAdapter? = null

    /**
     * Opens BaseDeDatos with the name and version taken from string resources. The first call
     * creates the adapter; every later call hands the new list to the same adapter.
     */
    fun obtenerAlertas(){
        try{

            val nombreBD = ctx.resources.getString(R.string.DB_nombre)
            // The version resource is parsed as an Int, so a non-numeric value throws here and the
            // catch ends the call.
            val versionBD = ctx.resources.getString(R.string.DB_version).toInt()

            bdd = BaseDeDatos(ctx, nombreBD, null, versionBD)
            listAlertas = bdd!!.obtenerMensajes("alt")

            if(adapter == null){
                adapter = AlertasAdapter(listAlertas, rvalertas)
                println("Lista1 ${listAlertas.size}")
            }else{
                // Later calls swap in the freshly read list, so every row is bound again.
                adapter!!.listaAlertas = listAlertas
                adapter!!.notifyDataSetChanged()
                println("Lista2 ${listAlertas.size}")
            }
            rvalertas.adapter = adapter
        }catch (ex:Exception){}
    }


}
