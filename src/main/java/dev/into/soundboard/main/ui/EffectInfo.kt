/*
 * Shows a card with the details of one sound effect, which arrives as JSON in the intent's
 * "effect" extra. The card opens with a circular reveal and closes with the reversed reveal before
 * back navigation goes through. onCreate decodes the effect, fills in its name, starts a
 * background image download and shows link buttons only for info fields that are available.
 * loadImage downloads the image on a worker thread and passes the bitmap to the main thread.
 */
package dev.into.soundboard.main.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.graphics.BitmapFactory
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.gson.Gson
import dev.into.soundboard.main.R
import dev.into.soundboard.main.circularReveal
import dev.into.soundboard.main.model.INFO_UNAVAILABLE
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.reversedCircularReveal
import java.io.IOException
import java.net.URL
import android.view.View

class EffectInfo : AppCompatActivity() {

    @SuppressLint("StaticFieldLeak")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        // Together with FLAG_WATCH_OUTSIDE_TOUCH, this lets touches outside the window reach the
        // windows behind it, while they are also reported to this window as outside events.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )

        super.onCreate(savedInstanceState)




        // Android throws if a window feature is requested after content has been added, so this
        // call has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_effect_info)
        val cardView = findViewById<CardView>(R.id.rootview)

        cardView.circularReveal()


        //SoundEffect
        val effect: SoundEffect = getEffect(intent)

        //Name of the SoundEffect
        findViewById<TextView>(R.id.effectName).text = effect.name
        // When info is null, the card shows only the effect name.
        effect.info?.let { info ->

            val url = URL(info.effectImage)

            loadImage(url)

            // Each button becomes visible only when its field differs from INFO_UNAVAILABLE. Its
            // click opens the stored URI in whatever app handles ACTION_VIEW.
            if (info.episode != INFO_UNAVAILABLE){
                findViewById<ImageButton>(R.id.info_imdb).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.info_imdb).setOnClickListener{
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.episode)))
                }
            }
            if(info.youtubeLink != INFO_UNAVAILABLE){
                findViewById<ImageButton>(R.id.info_youtube).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.info_youtube).setOnClickListener{
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.youtubeLink)))
                }
            }


        }

    }

    private fun loadImage(imageUrl: URL){
        Thread(Runnable {
            // The try expression gives the decoded bitmap, and an IOException ends the runnable
            // early. decodeStream returns null for data it cannot decode, and the image view then
            // gets null.
            val bitmap = try {
                imageUrl.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                // Offline or an unreachable host: the screen stays without its image.
                return@Runnable
            }
            // Views may only be changed on the main thread, so the result is posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {

                findViewById<ImageView>(R.id.info_image).setImageBitmap(bitmap)
            }
        }).start()
    }

    /**
     * Gson returns null for a null JSON string, so a missing "effect" extra makes the !! throw
     * here.
     */
    private fun getEffect(intent: Intent) = Gson().fromJson(intent.getStringExtra("effect"), SoundEffect::class.java)!!

    override fun onBackPressed() {
        // super.onBackPressed runs only in the animation's callback, so the card collapses before
        // back navigation continues.
        findViewById<CardView>(R.id.rootview).reversedCircularReveal {
            super.onBackPressed()
        }
    }
}
