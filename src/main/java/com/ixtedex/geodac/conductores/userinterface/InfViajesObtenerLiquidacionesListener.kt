/*
 * Fills the liquidation spinner of InfViajesActivity when the liquidation request ends, or leaves
 * the screen when nothing came back.
 */
package com.ixtedex.geodac.conductores.userinterface

import android.widget.ArrayAdapter
import android.widget.Toast
import com.ixtedex.geodac.conductores.objetos.Liquidacion
import com.ixtedex.geodac.conductores.tasks.ObtenerLiquidaciones
import android.content.Intent

class InfViajesObtenerLiquidacionesListener(private val activity: InfViajesActivity):
    ObtenerLiquidaciones.listenerObtLiq {
    override fun onFinish(rta: String?) {
        // A null or empty reply sends the user back to PrincipalActivity and closes this activity.
        if(rta == null || rta.isEmpty()){
            Toast.makeText(activity, "No se encontraron liquidaciones", Toast.LENGTH_SHORT).show()
            val i = Intent(activity, PrincipalActivity::class.java)
            activity.startActivity(i)
            activity.finish()
        }else{
            val liquidaciones = activity.convertirJsonEnArray(rta)
            // A placeholder with id -1 goes in at index 0 so the spinner opens on the prompt; the
            // parsed list must be mutable for this insert.
            liquidaciones.add(
                0, Liquidacion(
                    -1,
                    "SELECCIONE UNA LIQUIDACIÓN"
                )
            )
            val adapter: ArrayAdapter<Liquidacion> = ArrayAdapter<Liquidacion>(activity,
                android.R.layout.simple_spinner_item, liquidaciones)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            activity.sp_idliquidacion.adapter = adapter
        }
    }
}
