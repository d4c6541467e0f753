// Stands in for Play services' WebImage (com.google.android.gms.common.images): an image by URL.
package com.google.android.gms.common.images

import android.net.Uri

class WebImage(val url: Uri)
