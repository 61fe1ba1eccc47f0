/*
 * Stand-in for the parts of Anko (org.jetbrains.anko) the app calls; Anko is not served here.
 * doAsync runs its block on a background thread, selector shows a list dialog, and
 * startActivity / startActivityForResult start an activity with the given extras.
 */
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import java.io.Serializable
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundExecutor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: T.() -> Unit): Future<*> = backgroundExecutor.submit {
    try {
        task()
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}

fun <T : Activity> intentFor(context: Context, activity: Class<T>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, activity)
    for ((key, value) in params) intent.putExtra(key, value as Serializable?)
    return intent
}

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor(this, T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentFor(this, T::class.java, params), requestCode)
