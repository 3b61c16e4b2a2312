/*
 * Wraps one SharedPreferences file in static helpers; init must run first to pick the file and
 * create the shared editor, because every other call reads or writes through those lateinit
 * fields.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

class SharedPreff {
    companion object {
        fun getBoolean(key: String, defValue: Boolean = true): Boolean {
            return sharedPreferences.getBoolean(key, defValue)
        }

        fun putBoolean(key: String, value: Boolean) {
            editor.putBoolean(key, value).apply()
        }

        /**
         * Stay unset until init runs; any call before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var sharedPreferences: SharedPreferences
        private lateinit var editor: SharedPreferences.Editor

        fun init(context: Context, name: String) {
            sharedPreferences = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE
            )
            editor = sharedPreferences.edit()
        }

        /**
         * A missing key yields the string "false", which add relies on to spot an absent key.
         */
        fun get(key: String, defaultValue: String = "false"): String? {
            return sharedPreferences.getString(key, defaultValue)

        }

        fun put(key: String, value: String) {
            editor.putString(key, value).apply()
        }
        fun remove(key: String){
            editor.remove(key).apply()
        }
        fun add(key: String, value: String){
            // A stored "false" looks the same as a missing key here; either way the new value gets
            // written.
            if(get(key) != "false"){
                remove(key)
                editor.putString(key, value).apply()
            } else{
                editor.putString(key, value).apply()
            }

       }
        fun all(): Map<String, *> {
            return sharedPreferences.all
        }
    }
}
