package com.daldevel.outdoortools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Label and value split the width 1 : 1.3, so the value column gets about 57% of the row.
 */
@Composable private fun Metric(label: String,value:String){Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Text(label,Modifier.weight(1f),color=Muted,fontSize=13.sp);Text(value,Modifier.weight(1.3f),fontSize=17.sp,fontWeight=FontWeight.Medium)}}
@Composable private fun BigValue(value:String, caption:String){Text(value,color=Accent,fontSize=48.sp,fontWeight=FontWeight.Light);Text(caption,color=Muted,fontSize=13.sp)}

/**
 * Each tab index from 0 to 4 selects one instrument; any other value renders nothing.
 */
@Composable private fun Instrument(tab:Int,e:OutdoorEngine,trueNorth:Boolean,setNorth:(Boolean)->Unit,calibrate:()->Unit,toggleTorch:()->Unit){
    when(tab){
        0->{
            // Screens shorter than 480 dp switch the compass into compact mode, so the two tiles
            // on this tab stay usable on small or landscape displays.
            val compact = LocalConfiguration.current.screenHeightDp < 480
            // True north needs both a heading and a known declination; otherwise there is no value.
            val h = if(trueNorth) e.heading?.let { hd -> e.declination?.let { NavigationMath.normalize(hd + it) } } else e.heading
            // The chosen target bearing survives rotation and process recreation; null means no
            // target is set.
            val target = rememberSaveable{mutableStateOf<Double?>(null)}
            Tile("Live compass"){compassLambda(compact,h,e,trueNorth,calibrate,target,setNorth,this)}
            Tile("Bearing tools"){bearingTools(h,target,this)}
        }
        1->Tile("Satellite positioning"){satelliteLambda(e,this)}
        2->Tile("Elevation"){altitudeLambda(e,this)}
        3->Tile("Surface level"){levelLambda(e,this)}
        4->Tile("LED torch"){torchLambda(e,toggleTorch,this)}
    }
}
