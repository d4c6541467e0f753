// Stands in for MorphingButton's LinearProgressButton (com.dd.morphingbutton.impl); the app only
// creates it through its Anko factory, so it is a plain MorphingButton here.
package com.dd.morphingbutton.impl

import android.content.Context
import com.dd.morphingbutton.MorphingButton

class LinearProgressButton(context: Context) : MorphingButton(context)
