/*
 * The common base for background metadata readers, adding nothing to AsyncTask.
 */
package com.Norderia.Fals.Full.Album;

import android.os.AsyncTask;

abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
