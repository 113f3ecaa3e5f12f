package com.valletro.android;

import android.os.AsyncTask;

/** A background task: {@code doInBackground} runs off the main thread once {@code execute} is called. */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
