package com.zalsano.general.utils

import android.content.Context
import android.media.SoundPool
import androidx.annotation.RawRes

/** Plays short raw tip sounds through one shared SoundPool; a sound is loaded once, played when loaded. */
class SoundUtil(context: Context) {
    private val app = context.applicationContext ?: context

    fun tipPlay(@RawRes res: Int) {
        val id = ids[res]
        when {
            id == null -> ids[res] = pool.load(app, res, 1)
            id in ready -> pool.play(id, 1f, 1f, 1, 0, 1f)
        }
    }

    companion object {
        private val ids = HashMap<Int, Int>()
        private val ready = HashSet<Int>()

        /** The shared pool (tests reach its shadow to report loads and read what was played). */
        val pool: SoundPool by lazy {
            SoundPool.Builder().setMaxStreams(2).build().apply {
                setOnLoadCompleteListener { p, id, status ->
                    if (status == 0 && ready.add(id)) p.play(id, 1f, 1f, 1, 0, 1f)
                }
            }
        }
    }
}
