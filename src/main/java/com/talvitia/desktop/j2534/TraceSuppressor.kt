/*
 * Holds back routine successful data-traffic trace lines and counts them, while every other line
 * goes straight to output. Held lines also go into a bounded buffer. When a failure-looking line
 * arrives, that buffer is written out ahead of it, and suppression pauses for two seconds so the
 * aftermath appears in full. Counts are written as a TRACE-SUMMARY line once per summary interval,
 * on a detail-mode switch, and before a context dump. The public methods are synchronized, so
 * concurrent callers share one buffer and one set of counts.
 */
package com.talvitia.desktop.j2534

/** Compacts successful live-data chatter while preserving context around failures. */
class TraceSuppressor(private val output:(String)->Unit,
    private val isDetailed:()->Boolean={false},private val clock:()->Long={System.nanoTime()},
    private val contextLimit:Int=96,private val summaryIntervalNs:Long=10_000_000_000L){
    companion object{
        private val dataApis=setOf("PassThruReadMsgs","PassThruWriteMsgs","PassThruIoctl")
        private val commandTypes=setOf("READ","WRITE","WRITE_MANY","CLEARRX","CLEARTX","VBATT")
        private val apiRegex=Regex("\\bapi=(\\w+)")
        private val rcRegex=Regex("\\brc=(\\d+)")
        private val elapsedRegex=Regex("\\belapsed_ms=(\\d+)")
        private val idleRegex=Regex("\\bidle_since_success_ms=(\\d+)")
        private val liveOpRegex=Regex("\\boperation=(?:LIVE-STANDARD|ENHANCED-LIVE|KEEPALIVE)\\b")
        private val txRegex=Regex("\\b(?:TX(?:-MULTIPID|-BATCH)?|RX(?:-MULTIPID|-BATCH)?|DID-(?:TX|RX)) ")
        private val boundaryRegex=Regex("\\b(?:API-BEGIN|COMMAND-BEGIN|OP-BEGIN|OP-END|TX-MULTIPID|RX-MULTIPID|TX-BATCH|RX-BATCH)\\b")
        private val failureRegex=Regex(
            "\\b(?:OP-ERROR|API-THROW|COMMAND-ERROR|LIVE-SILENCE|" +
                "RECOVERY(?:-[A-Z]+)?|[A-Z-]+-FAILED|[A-Z-]+-ERROR)\\b")
        /**
         * A line counts as a failure if it matches failureRegex. An API-END line with a nonzero rc
         * also counts, unless it is PassThruReadMsgs with rc 0x10 or 0x09. An API-END line without
         * a parsable rc does not count.
         */
        fun shouldFlushContext(line:String):Boolean{
            return failureRegex.containsMatchIn(line)||(line.contains("API-END ")&&run{
                val rc=rcRegex.find(line)?.groupValues?.get(1)?.toIntOrNull()?:return@run false
                val api=apiRegex.find(line)?.groupValues?.get(1)
                rc!=0&&!(api=="PassThruReadMsgs"&&rc in setOf(0x10,0x09))
            })
        }
    }
    private val contextBuffer=ArrayDeque<String>()
    private val suppressedCounts=LinkedHashMap<String,Int>()
    private var lastFlushNs=clock()
    private var maxApiMs=0L
    private var detailMode=isDetailed()
    // Set by flushContext. Until this time nothing is suppressed, and MIN_VALUE means no hold is
    // active.
    private var contextHoldUntilNs=Long.MIN_VALUE

    @Synchronized fun trace(line:String){
        val now=clock()
        val detail=isDetailed()
        // Counts gathered under the old mode are flushed before the new mode is announced.
        if(detail!=detailMode){
            flushSummary()
            detailMode=detail
            output("TRACE-MODE detail=${if(detailMode)"FULL" else "COMPACT"}")
        }
        // The dump runs before the line is handled, so the context comes first. The failure line
        // itself is then printed, because the hold has just started.
        if(shouldFlushContext(line))flushContext()
        if(!detailMode&&now>=contextHoldUntilNs&&shouldSuppress(line)){
            // A limit of 0 or less disables buffering, but the line is still counted.
            if(contextLimit>0){
                if(contextBuffer.size>=contextLimit)contextBuffer.removeFirst()
                contextBuffer.addLast(line)
            }
            val key=summaryKey(line)
            suppressedCounts[key]=(suppressedCounts[key]?:0)+1
            if(line.contains("API-END "))
                // For example, elapsed_ms=37 raises the running maximum to 37 if it was lower. A
                // missing value counts as 0.
                maxApiMs=maxOf(maxApiMs,elapsedRegex.find(line)?.groupValues?.get(1)?.toLongOrNull()?:0L)
        }else output(line)
        // The interval is only checked when a line arrives, so an idle tracer writes no summary.
        if(now-lastFlushNs>=summaryIntervalNs)flushSummary()
    }

    @Synchronized fun flushContext(){
        flushSummary()
        if(contextBuffer.isNotEmpty()){
            output("TRACE-CONTEXT-BEGIN entries=${contextBuffer.size}")
            while(contextBuffer.isNotEmpty())output(contextBuffer.removeFirst())
            output("TRACE-CONTEXT-END")
        }
        // The hold starts even when the buffer was empty.
        contextHoldUntilNs=clock()+2_000_000_000L
    }

    @Synchronized fun flushSummary(){
        if(suppressedCounts.isNotEmpty()){
            output("TRACE-SUMMARY suppressed=${suppressedCounts.values.sum()} api_max_ms=$maxApiMs " +
                "events=${suppressedCounts.entries.joinToString(",") { "${it.key}:${it.value}" }}")
            suppressedCounts.clear()
            maxApiMs=0L
        }
        lastFlushNs=clock()
    }

    private fun shouldSuppress(line:String):Boolean{
        if(line.contains("LIVE-ROUTE")||line.contains("LIVE-LINK-CHECK"))return false
        val api=line.contains("API-BEGIN ")||line.contains("API-END ")
        if(api){
            val apiName=apiRegex.find(line)?.groupValues?.get(1)?:return false
            if(apiName !in dataApis)return false
            if(line.contains("API-END ")){
                val rc=rcRegex.find(line)?.groupValues?.get(1)?:return false
                val code=rc.toIntOrNull()?:return false
                return code==0||(apiName=="PassThruReadMsgs"&&code in setOf(0x10,0x09))
            }
            // API-BEGIN lines are suppressed only while idle_since_success_ms is under 1000, and a
            // missing value counts as 0.
            return (idleRegex.find(line)?.groupValues?.get(1)?.toLongOrNull()?:0L)<1_000L
        }
        if(line.contains("COMMAND-BEGIN "))
            // The command type is the first word after the marker, so "COMMAND-BEGIN READ ..." is
            // suppressed.
            return line.substringAfter("COMMAND-BEGIN ").substringBefore(' ') in commandTypes
        if(line.contains("OP-BEGIN ")||line.contains("OP-END "))return true
        // Any other line is suppressed only if it names a live operation and also carries a TX/RX
        // frame marker.
        return liveOpRegex.containsMatchIn(line)&&txRegex.containsMatchIn(line)
    }

    // API-END lines are grouped by api and decimal rc, for example PassThruReadMsgs/rc=16. Other
    // lines are grouped by their first boundary marker, falling back to LIVE-FRAME.
    private fun summaryKey(line:String):String =
        if(line.contains("API-END "))"${apiRegex.find(line)?.groupValues?.get(1)?:"API"}/rc=${rcRegex.find(line)?.groupValues?.get(1)?:"?"}"
        else boundaryRegex.find(line)?.value?:"LIVE-FRAME"
}
