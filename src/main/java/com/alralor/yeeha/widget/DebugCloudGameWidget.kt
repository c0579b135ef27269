/*
 * A RelativeLayout overlay that shows stream statistics and a scrolling log panel. Construction
 * inflates the layout into the widget and binds its child views, so the setters work only after
 * that step. setDebugModel writes a CloudGameStats into four text views, and appendLog adds a line
 * through LogAdapter and scrolls to it. The show and hide links switch the visibility of the log
 * panel.
 */
package com.alralor.yeeha.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alralor.yeeha.R

open class DebugCloudGameWidget : RelativeLayout {

    private var debugModel: CloudGameStats? = null

    private lateinit var txtFps: TextView
    private lateinit var txtRtt: TextView
    private lateinit var txtPacketLost: TextView
    private lateinit var txtBitrate: TextView
    private lateinit var txtUserInfo: TextView

    private lateinit var recyclerView: RecyclerView
    private lateinit var rootView: RelativeLayout
    private lateinit var recyclerAdapter: LogAdapter
    private lateinit var txtShowLog: TextView
    private lateinit var txtHideLog: TextView
    private lateinit var linLog: LinearLayout

    /**
     * Only a Context constructor is declared, and it must call inflateLayout because the lateinit
     * views stay unset until bindViews runs.
     */
    constructor(context: Context) : super(context) {
        inflateLayout(this.context)
    }

    private fun inflateLayout(context: Context) {
        // Attaching to this layout makes the inflated views children of the widget, which lets
        // findViewById in bindViews find them.
        LayoutInflater.from(context).inflate(R.layout.debug_cloud_game, this, true)
        bindViews()

    }

    private fun bindViews() {
        txtFps = findViewById(R.id.txt_fps)
        txtRtt = findViewById(R.id.txt_rtt)
        txtPacketLost = findViewById(R.id.txt_packet_lost)
        txtBitrate = findViewById(R.id.txt_bitrate)

        txtUserInfo = findViewById(R.id.txt_user_info)

        rootView = findViewById(R.id.root_view)
        // Alpha runs from 0 to 255, so 50 leaves the background about one fifth opaque.
        rootView.background.alpha = 50
        linLog = findViewById(R.id.lin_log)

        //show log
        txtShowLog = findViewById(R.id.txt_show_log)
        // The assignment replaces the paint's whole flag set with the underline flag alone.
        txtShowLog.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        txtShowLog.setOnClickListener {
            showLog(this, it)
        }
        //hidelog
        txtHideLog = findViewById(R.id.txt_hide_log)
        txtHideLog.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        txtHideLog.setOnClickListener {
            hideLog(this, it)
        }
        recyclerView = findViewById(R.id.recycle)
        recyclerAdapter = LogAdapter(context)
        recyclerView.adapter = recyclerAdapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun showLog(widget: DebugCloudGameWidget, view: View) {
        widget.linLog.visibility = VISIBLE
        // INVISIBLE, unlike GONE, keeps the hidden view's space in the layout.
        widget.txtShowLog.visibility = INVISIBLE
        widget.requestLayout()
        widget.postInvalidate()
    }

    private fun hideLog(widget: DebugCloudGameWidget, view: View) {
        widget.linLog.visibility = INVISIBLE
        widget.txtShowLog.visibility = VISIBLE
        widget.requestLayout()
        widget.postInvalidate()
    }


    fun getDebugModel(): CloudGameStats? {
        return debugModel
    }

    @SuppressLint("SetTextI18n")
    fun setDebugModel(model: CloudGameStats?) {
        debugModel = model
        // With a null model each value shows as the text null, for example fps:null.
        txtFps.text = "fps:${debugModel?.getFps()}"
        txtRtt.text = "rtt:${debugModel?.getRtt()}"
        txtBitrate.text = "bitrate:${debugModel?.getBitrate()} Kbps"
        txtPacketLost.text = "packet-lost:${debugModel?.getPacketLost()}"
        this.requestLayout()
        this.postInvalidate()
    }

    fun appendLog(log: String) {
        recyclerAdapter.addLog(log)
        // Runs after addLog has trimmed the list, so it scrolls to the newest line; once the list
        // is capped at 99 lines this is index 98.
        recyclerView.scrollToPosition(recyclerAdapter.itemCount - 1)
    }

    /**
     * Holds the log lines in memory and binds each one to a LogViewHolder; after any add it keeps
     * at most 99 lines.
     */
    class LogAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var logs: MutableList<String> = mutableListOf()

        override fun getItemCount(): Int {
            return logs.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as LogViewHolder).getLogText().text = logs[position]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(
                R.layout.debug_cloud_game_log_item, parent, false
            )

            return LogViewHolder(view)
        }

        fun addLog(log: String) {
            logs.add(log)
            notifyItemInserted(logs.size - 1)
            // Trimming happens after the insert: with 99 lines, an add makes 100, the oldest line
            // is dropped to get back to 99, and the range change rebinds the rows that shifted.
            if (logs.size >= 100) {
                logs.removeFirst();
                notifyItemRemoved(0);
                notifyItemRangeChanged(0, logs.size);
            }
        }
    }

    class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var logText: TextView = itemView.findViewById(R.id.txt_log)

        fun getLogText(): TextView {
            return logText
        }
    }

    /**
     * Sets the user text directly, with none of the relayout calls that setDebugModel makes.
     */
    fun setUserInfo(userTxt:String){
        txtUserInfo.text = userTxt
    }
}
