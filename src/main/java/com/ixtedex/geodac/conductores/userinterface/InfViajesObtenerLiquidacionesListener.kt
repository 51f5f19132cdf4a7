package com.ixtedex.geodac.conductores.userinterface

import android.widget.ArrayAdapter
import android.widget.Toast
import com.ixtedex.geodac.conductores.objetos.Liquidacion
import com.ixtedex.geodac.conductores.tasks.ObtenerLiquidaciones
import android.content.Intent
import kotlin.jvm.internal.Ref

/**
 * Ref.ObjectRef lets this listener replace the list that the caller also holds.
 */
class InfViajesObtenerLiquidacionesListener(private val liquidaciones: Ref.ObjectRef<ArrayList<Liquidacion>>, private val activity: InfViajesActivity):
    ObtenerLiquidaciones.listenerObtLiq {
    override fun onFinish(rta: String?) {
        // With no data, it returns to PrincipalActivity and closes this screen.
        if(rta == null || rta.isEmpty()){
            Toast.makeText(activity, "No se encontraron liquidaciones", Toast.LENGTH_SHORT).show()
            val i = Intent(activity, PrincipalActivity::class.java)
            activity.startActivity(i)
            activity.finish()
        }else{
            liquidaciones.element = activity.convertirJsonEnArray(rta)
            // A placeholder with id -1 goes at position 0, so real settlements start at position 1
            // and position 0 means none chosen.
            liquidaciones.element.add(
                0, Liquidacion(
                    -1,
                    "SELECCIONE UNA LIQUIDACIÓN"
                )
            )
            val personAdapter: ArrayAdapter<Liquidacion> = ArrayAdapter<Liquidacion>(activity,
                android.R.layout.simple_spinner_item, liquidaciones.element)
            personAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            activity.sp_idliquidacion.adapter = personAdapter
        }
    }
}
