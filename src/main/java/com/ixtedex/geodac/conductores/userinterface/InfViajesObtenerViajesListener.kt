/*
 * Passes the finished trip report, possibly null, to the activity's totals and then re-enables the
 * floating buttons, in that order.
 */
package com.ixtedex.geodac.conductores.userinterface

import com.ixtedex.geodac.conductores.objetos.RtaInfViaje
import com.ixtedex.geodac.conductores.tasks.ObtenerInformeViajes

class InfViajesObtenerViajesListener(private val activity: InfViajesActivity) : ObtenerInformeViajes.listenerInfVia {
    override fun onFinish(rta: RtaInfViaje?) {
        activity.completarTotalizador(rta)
        //VUELVO A HABILITAR LOS BOTONES
        activity.habilitarBotonesFlotantes()
    }
}
