package kotlinx.android.synthetic.main.activity_telemetry

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import co.ixdarix.assistant.R
import com.jjoe64.graphview.GraphView

/**
 * The views of layout activity_telemetry, as the Kotlin Android Extensions plugin generated them:
 * each property looks its view up by the id of the same name in the activity's content view.
 */

val Activity.candataListView: ListView
    get() = findViewById(R.id.candataListView)

val Activity.graphX: GraphView
    get() = findViewById(R.id.graphX)

val Activity.graphLL: LinearLayout
    get() = findViewById(R.id.graphLL)

val Activity.closeGraphIV: ImageView
    get() = findViewById(R.id.closeGraphIV)

val Activity.statusTV: TextView
    get() = findViewById(R.id.statusTV)
