package com.zenvonix.util;

import android.os.AsyncTask;

/**
 * The base of the background tasks that load and post account and share data: an AsyncTask run
 * with execute().
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
