/*
 * Billing HTTP helpers. toResult maps a response's JSON body and status to a ChargeResult, and
 * buildMultipartBody assembles a multipart/form-data body of text fields plus one file.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.account.JsonUtils
import java.io.ByteArrayOutputStream

/** Folds an HTTP response into a [ChargeResult]. */
internal fun toResult(r:HttpResponse2):ChargeResult{
    val app=JsonUtils.parseObject(r.bodyText)
    if(app!=null&&JsonUtils.getBoolean(app,"ok")==true){
        // An ok body without request_id becomes Failed("malformed"). The id is narrowed with
        // toInt.
        val id=JsonUtils.getLong(app,"request_id") ?: return ChargeResult.Failed("malformed")
        return ChargeResult.Ok(id.toInt(),JsonUtils.getLong(app,"balance"))
    }
    val code=if(app!=null) JsonUtils.getString(app,"error")?:"" else ""
    val retryAfter=r.retryAfter?.trim()?.toIntOrNull()
    // Body error codes are checked before bare statuses, in this order. So a 429 whose body says
    // insufficient_tokens becomes InsufficientTokens, not RateLimited. A non-numeric Retry-After
    // gives null.
    return when{
        code=="auth_required"||r.status==401->ChargeResult.AuthRequired
        code=="insufficient_tokens"||r.status==402->ChargeResult.InsufficientTokens
        code=="duplicate_run"->ChargeResult.DuplicateRun
        code=="hold_expired"->ChargeResult.HoldExpired
        code=="daily_cap_exceeded"->ChargeResult.DailyCap
        r.status==429->ChargeResult.RateLimited(retryAfter)
        code=="billing_unavailable"||r.status==503->ChargeResult.BillingUnavailable(retryAfter)
        else->ChargeResult.Failed(code.ifBlank{"HTTP ${r.status}"})
    }
}
internal fun buildMultipartBody(boundary:String,fields:List<Pair<String,String>>,
    fileName:String,fileBytes:ByteArray,contentType:String="text/csv"):ByteArray{
    val out=ByteArrayOutputStream()
    fun line(s:String)=out.write((s+"\r\n").toByteArray())
    // Each field becomes its own part, with name and value written as given.
    for((k,v) in fields){line("--$boundary");line("Content-Disposition: form-data; name=\"$k\"");line("");line(v)}
    line("--$boundary")
    // Double quotes are removed so the file name cannot close the quoted filename parameter early.
    line("Content-Disposition: form-data; name=\"file\"; filename=\"${fileName.replace("\"","")}\"")
    line("Content-Type: $contentType");line("");out.write(fileBytes);line("")
    // The final delimiter adds a trailing "--" to mark the end of the body.
    line("--$boundary--")
    return out.toByteArray()
}
