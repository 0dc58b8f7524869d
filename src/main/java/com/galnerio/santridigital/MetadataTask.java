package com.galnerio.santridigital;

import android.os.AsyncTask;

/**
 * The common type of the tasks that fetch a track's details, so that one field can hold, and
 * cancel, whichever of them runs.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
