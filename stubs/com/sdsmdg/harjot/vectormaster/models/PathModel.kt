// Stand-in for the VectorMaster library: one named path of a VectorMasterDrawable and its colours.
package com.sdsmdg.harjot.vectormaster.models

import android.graphics.Path

class PathModel(val name: String?, val path: Path, var fillColor: Int, var strokeColor: Int, val strokeWidth: Float)
