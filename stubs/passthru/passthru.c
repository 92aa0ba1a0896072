/*
 * Stand-in J2534 04.04 pass-thru adapter for Linux (libpassthru.so), not a real device driver.
 *
 * It exports the PassThru* functions that j2534.J2534Lib declares and behaves as an adapter
 * plugged into a plain petrol car on 11-bit CAN at 500 kbit/s. The adapter does ISO-TP itself:
 * on an ISO15765 channel a request is the 4-byte CAN id plus the whole payload, and the reply
 * (from 0x7E8) likewise. Each reply is computed from the request: Mode 01 (supported-PID bitmap,
 * 01, 05, 0C, 0D from a 60 s drive cycle), 03/07/0A (codes), 04 (clear), 09 (supported bitmap,
 * VIN); other services get 7F <sid> 11. A raw CAN channel connects but sees no traffic; K-line
 * and J1850 are not supported. Structures use uint32_t where the header says unsigned long, so
 * PASSTHRU_MSG is 4152 bytes as on Windows. JNA refuses J2534Lib's stdcall convention off
 * Windows ("Unrecognized calling convention: 63"), so a caller on Linux must load it with
 * Library.OPTION_CALLING_CONVENTION = Function.C_CONVENTION, as the bridge stand-in does.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define API __attribute__((visibility("default"))) int32_t

typedef struct {
    uint32_t ProtocolID, RxStatus, TxFlags, Timestamp, DataSize, ExtraDataIndex;
    uint8_t Data[4128];
} PASSTHRU_MSG;
_Static_assert(sizeof(PASSTHRU_MSG) == 4152, "PASSTHRU_MSG must be 4152 bytes");

enum { CAN = 5, ISO15765 = 6, CAN_29BIT_ID = 0x100, CAN_ID_BOTH = 0x800 };
enum {
    NOERROR = 0, ERR_NOT_SUPPORTED = 1, ERR_INVALID_CHANNEL_ID = 2, ERR_INVALID_PROTOCOL_ID = 3,
    ERR_NULL_PARAMETER = 4, ERR_INVALID_FLAGS = 6, ERR_TIMEOUT = 9, ERR_INVALID_MSG = 10,
    ERR_EXCEEDED_LIMIT = 12, ERR_INVALID_MSG_ID = 13, ERR_DEVICE_IN_USE = 14,
    ERR_INVALID_IOCTL_ID = 15, ERR_BUFFER_EMPTY = 16, ERR_CHANNEL_IN_USE = 20,
    ERR_MSG_PROTOCOL_ID = 21, ERR_INVALID_FILTER_ID = 22, ERR_INVALID_BAUDRATE = 25,
    ERR_INVALID_DEVICE_ID = 26,
};
enum { READ_VBATT = 3, FIVE_BAUD_INIT = 4, FAST_INIT = 5, CLEAR_TX_BUFFER = 7, CLEAR_RX_BUFFER = 8,
       CLEAR_PERIODIC_MSGS = 9, CLEAR_MSG_FILTERS = 10 };
enum { PASS_FILTER = 1, BLOCK_FILTER = 2, FLOW_CONTROL_FILTER = 3 };
enum { DEVICES = 4, CHANNELS = 8, FILTERS = 10, PERIODICS = 10, QUEUE = 32 };

static const char VIN[] = "STUBJ2534PA000001";

typedef struct { int type; uint32_t size; uint8_t mask[12], pattern[12]; } Filter;
typedef struct {
    int used, device;
    uint32_t protocol, flags, baud;
    Filter filters[FILTERS];
    int periodic[PERIODICS];
    PASSTHRU_MSG queue[QUEUE];
    int head, count;
} Channel;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int devices[DEVICES];
static Channel channels[CHANNELS];
static char last_error[80] = "";
/* The car's stored codes (P0171, P0420) until Mode 04 clears them. */
static uint16_t codes[] = {0x0171, 0x0420};
static int code_count = 2;

static int32_t fail(int32_t rc, const char *text) {
    snprintf(last_error, sizeof last_error, "%s", text);
    return rc;
}

static double seconds(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static Channel *channel(uint32_t id) {
    return id >= 1 && id <= CHANNELS && channels[id - 1].used ? &channels[id - 1] : NULL;
}

static int device_open(uint32_t id) { return id >= 1 && id <= DEVICES && devices[id - 1]; }

/* Speed over a 60 s cycle: 10 s idle, 20 s up to 60 km/h, 20 s cruise, 10 s braking. */
static double speed_kmh(void) {
    double t = seconds();
    t -= 60.0 * (long)(t / 60.0);
    if (t < 10) return 0;
    if (t < 30) return (t - 10) * 3;
    if (t < 50) return 60;
    return (60 - t) * 6;
}

/* Appends the value bytes of Mode 01 PID [pid]; returns their count, 0 when unsupported. */
static int pid_value(uint8_t pid, uint8_t *out) {
    double speed = speed_kmh();
    unsigned rpm = 800 + (unsigned)(speed * 35);
    switch (pid) {
    case 0x00: /* supported: 01, 05, 0C, 0D */
        out[0] = 0x88; out[1] = 0x18; out[2] = 0x00; out[3] = 0x00;
        return 4;
    case 0x01: /* MIL on while codes are stored, and their count */
        out[0] = (code_count ? 0x80 : 0) | code_count; out[1] = 0x07; out[2] = 0x65; out[3] = 0x00;
        return 4;
    case 0x05: out[0] = 90 + 40; return 1;
    case 0x0C: out[0] = (rpm * 4) >> 8; out[1] = (rpm * 4) & 0xFF; return 2;
    case 0x0D: out[0] = (uint8_t)speed; return 1;
    default: return 0;
    }
}

/* The ECU's reply to [req] of [n] bytes, into [out]; returns its length, 0 for no reply. */
static int obd_reply(const uint8_t *req, uint32_t n, uint8_t *out) {
    int k = 1, i;
    out[0] = req[0] + 0x40;
    switch (req[0]) {
    case 0x01:
        for (i = 1; i < (int)n; i++) {
            int size = pid_value(req[i], out + k + 1);
            if (size) { out[k] = req[i]; k += 1 + size; }
        }
        return k > 1 ? k : 0;
    case 0x03:
        out[k++] = code_count;
        for (i = 0; i < code_count; i++) { out[k++] = codes[i] >> 8; out[k++] = codes[i] & 0xFF; }
        return k;
    case 0x04:
        code_count = 0;
        return 1;
    case 0x07: case 0x0A:
        out[k++] = 0;
        return k;
    case 0x09:
        if (n < 2) return 0;
        out[k++] = req[1];
        if (req[1] == 0x00) { out[k++] = 0x40; out[k++] = 0; out[k++] = 0; out[k++] = 0; return k; }
        if (req[1] == 0x02) { out[k++] = 1; memcpy(out + k, VIN, 17); return k + 17; }
        return 0;
    default:
        out[0] = 0x7F; out[1] = req[0]; out[2] = 0x11;
        return 3;
    }
}

static int filter_match(const Filter *f, const PASSTHRU_MSG *m) {
    uint32_t i;
    if (m->DataSize < f->size) return 0;
    for (i = 0; i < f->size; i++)
        if ((m->Data[i] & f->mask[i]) != (f->pattern[i] & f->mask[i])) return 0;
    return 1;
}

/* Queues [m] when a pass or flow-control filter matches it and no block filter does. */
static void receive(Channel *c, const PASSTHRU_MSG *m) {
    int i, passed = 0;
    for (i = 0; i < FILTERS; i++) {
        const Filter *f = &c->filters[i];
        if (!f->type || !filter_match(f, m)) continue;
        if (f->type == BLOCK_FILTER) return;
        passed = 1;
    }
    if (passed && c->count < QUEUE) c->queue[(c->head + c->count++) % QUEUE] = *m;
}

/* The car answers 11-bit functional (0x7DF) and physical (0x7E0) requests at 500 kbit/s. */
static void car(Channel *c, const PASSTHRU_MSG *req) {
    PASSTHRU_MSG reply;
    uint32_t id = (uint32_t)req->Data[0] << 24 | req->Data[1] << 16 | req->Data[2] << 8 | req->Data[3];
    int n;
    if (c->protocol != ISO15765 || c->baud != 500000 || req->TxFlags & CAN_29BIT_ID) return;
    if ((id != 0x7DF && id != 0x7E0) || req->DataSize < 5) return;
    memset(&reply, 0, sizeof reply);
    n = obd_reply(req->Data + 4, req->DataSize - 4, reply.Data + 4);
    if (!n) return;
    reply.ProtocolID = ISO15765;
    reply.Timestamp = (uint32_t)(uint64_t)(seconds() * 1e6);
    reply.Data[2] = 0x07; reply.Data[3] = 0xE8;
    reply.DataSize = reply.ExtraDataIndex = 4 + n;
    receive(c, &reply);
}

API PassThruOpen(void *name, uint32_t *device) {
    int i, rc = ERR_DEVICE_IN_USE;
    (void)name;
    if (!device) return fail(ERR_NULL_PARAMETER, "null device id pointer");
    pthread_mutex_lock(&lock);
    for (i = 0; i < DEVICES; i++)
        if (!devices[i]) { devices[i] = 1; *device = i + 1; rc = NOERROR; break; }
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, "all stand-in devices are open") : NOERROR;
}

API PassThruClose(uint32_t device) {
    int i;
    pthread_mutex_lock(&lock);
    if (!device_open(device)) { pthread_mutex_unlock(&lock); return fail(ERR_INVALID_DEVICE_ID, "device not open"); }
    devices[device - 1] = 0;
    for (i = 0; i < CHANNELS; i++)
        if (channels[i].used && channels[i].device == (int)device) channels[i].used = 0;
    pthread_mutex_unlock(&lock);
    return NOERROR;
}

API PassThruConnect(uint32_t device, uint32_t protocol, uint32_t flags, uint32_t baud, uint32_t *id) {
    int i, rc = NOERROR, slot = -1;
    const char *text = "";
    pthread_mutex_lock(&lock);
    if (!id) rc = ERR_NULL_PARAMETER, text = "null channel id pointer";
    else if (!device_open(device)) rc = ERR_INVALID_DEVICE_ID, text = "device not open";
    else if (protocol != CAN && protocol != ISO15765) rc = ERR_INVALID_PROTOCOL_ID, text = "only CAN and ISO15765";
    else if (flags & ~(uint32_t)(CAN_29BIT_ID | CAN_ID_BOTH)) rc = ERR_INVALID_FLAGS, text = "unsupported connect flags";
    else if (baud != 125000 && baud != 250000 && baud != 500000 && baud != 1000000)
        rc = ERR_INVALID_BAUDRATE, text = "unsupported baud rate";
    for (i = 0; !rc && i < CHANNELS; i++) {
        if (channels[i].used && channels[i].device == (int)device && channels[i].protocol == protocol)
            rc = ERR_CHANNEL_IN_USE, text = "protocol already connected";
        if (!channels[i].used && slot < 0) slot = i;
    }
    if (!rc && slot < 0) rc = ERR_EXCEEDED_LIMIT, text = "no free channel";
    if (!rc) {
        memset(&channels[slot], 0, sizeof channels[slot]);
        channels[slot].used = 1;
        channels[slot].device = device;
        channels[slot].protocol = protocol;
        channels[slot].flags = flags;
        channels[slot].baud = baud;
        *id = slot + 1;
    }
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, text) : NOERROR;
}

API PassThruDisconnect(uint32_t id) {
    Channel *c;
    pthread_mutex_lock(&lock);
    c = channel(id);
    if (c) c->used = 0;
    pthread_mutex_unlock(&lock);
    return c ? NOERROR : fail(ERR_INVALID_CHANNEL_ID, "channel not connected");
}

/* Returns what is queued at once; with nothing queued it waits [timeout] ms once more. */
API PassThruReadMsgs(uint32_t id, PASSTHRU_MSG *msgs, uint32_t *count, uint32_t timeout) {
    uint32_t got = 0;
    int pass;
    Channel *c;
    if (!msgs || !count) return fail(ERR_NULL_PARAMETER, "null message pointer");
    for (pass = 0; pass < 2; pass++) {
        pthread_mutex_lock(&lock);
        c = channel(id);
        while (c && got < *count && c->count) {
            msgs[got++] = c->queue[c->head];
            c->head = (c->head + 1) % QUEUE;
            c->count--;
        }
        pthread_mutex_unlock(&lock);
        if (!c) return fail(ERR_INVALID_CHANNEL_ID, "channel not connected");
        if (got || !timeout || pass) break;
        nanosleep(&(struct timespec){timeout / 1000, (timeout % 1000) * 1000000L}, NULL);
    }
    *count = got;
    if (got) return NOERROR;
    return timeout ? fail(ERR_TIMEOUT, "no message before the timeout") : fail(ERR_BUFFER_EMPTY, "receive buffer empty");
}

API PassThruWriteMsgs(uint32_t id, PASSTHRU_MSG *msgs, uint32_t *count, uint32_t timeout) {
    uint32_t i;
    int rc = NOERROR;
    Channel *c;
    (void)timeout;
    if (!msgs || !count) return fail(ERR_NULL_PARAMETER, "null message pointer");
    pthread_mutex_lock(&lock);
    c = channel(id);
    if (!c) rc = ERR_INVALID_CHANNEL_ID;
    for (i = 0; !rc && i < *count; i++) {
        if (msgs[i].ProtocolID != c->protocol) rc = ERR_MSG_PROTOCOL_ID;
        else if (msgs[i].DataSize < 4 || msgs[i].DataSize > (c->protocol == CAN ? 12u : 4099u)) rc = ERR_INVALID_MSG;
        else car(c, &msgs[i]);
    }
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, "message not sent") : NOERROR;
}

API PassThruStartPeriodicMsg(uint32_t id, PASSTHRU_MSG *msg, uint32_t *msg_id, uint32_t interval) {
    int i, rc = ERR_EXCEEDED_LIMIT;
    Channel *c;
    (void)interval;
    if (!msg || !msg_id) return fail(ERR_NULL_PARAMETER, "null periodic message");
    pthread_mutex_lock(&lock);
    c = channel(id);
    if (!c) rc = ERR_INVALID_CHANNEL_ID;
    for (i = 0; c && i < PERIODICS; i++)
        if (!c->periodic[i]) { c->periodic[i] = 1; *msg_id = i; rc = NOERROR; break; }
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, "periodic message not started") : NOERROR;
}

API PassThruStopPeriodicMsg(uint32_t id, uint32_t msg_id) {
    int rc = NOERROR;
    Channel *c;
    pthread_mutex_lock(&lock);
    c = channel(id);
    if (!c) rc = ERR_INVALID_CHANNEL_ID;
    else if (msg_id >= PERIODICS || !c->periodic[msg_id]) rc = ERR_INVALID_MSG_ID;
    else c->periodic[msg_id] = 0;
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, "periodic message not stopped") : NOERROR;
}

API PassThruStartMsgFilter(uint32_t id, uint32_t type, PASSTHRU_MSG *mask, PASSTHRU_MSG *pattern,
                           PASSTHRU_MSG *flow, uint32_t *filter_id) {
    int i, rc = NOERROR;
    Channel *c;
    pthread_mutex_lock(&lock);
    c = channel(id);
    if (!c) rc = ERR_INVALID_CHANNEL_ID;
    else if (!mask || !pattern || !filter_id || (type == FLOW_CONTROL_FILTER && !flow)) rc = ERR_NULL_PARAMETER;
    else if (type < PASS_FILTER || type > FLOW_CONTROL_FILTER || (type == FLOW_CONTROL_FILTER && c->protocol != ISO15765))
        rc = ERR_NOT_SUPPORTED;
    else if (mask->DataSize != pattern->DataSize || mask->DataSize > 12) rc = ERR_INVALID_MSG;
    for (i = 0; !rc && i <= FILTERS; i++) {
        if (i == FILTERS) { rc = ERR_EXCEEDED_LIMIT; break; }
        if (c->filters[i].type) continue;
        c->filters[i].type = type;
        c->filters[i].size = mask->DataSize;
        memcpy(c->filters[i].mask, mask->Data, mask->DataSize);
        memcpy(c->filters[i].pattern, pattern->Data, pattern->DataSize);
        *filter_id = i;
        break;
    }
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, "filter not started") : NOERROR;
}

API PassThruStopMsgFilter(uint32_t id, uint32_t filter_id) {
    int rc = NOERROR;
    Channel *c;
    pthread_mutex_lock(&lock);
    c = channel(id);
    if (!c) rc = ERR_INVALID_CHANNEL_ID;
    else if (filter_id >= FILTERS || !c->filters[filter_id].type) rc = ERR_INVALID_FILTER_ID;
    else c->filters[filter_id].type = 0;
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, "filter not stopped") : NOERROR;
}

API PassThruIoctl(uint32_t id, uint32_t ioctl, void *in, void *out) {
    int rc = NOERROR;
    Channel *c;
    (void)in;
    pthread_mutex_lock(&lock);
    c = channel(id);
    if (ioctl == READ_VBATT) {
        /* Addressed to the device; the value is in millivolts. */
        if (!device_open(id)) rc = ERR_INVALID_DEVICE_ID;
        else if (!out) rc = ERR_NULL_PARAMETER;
        else *(uint32_t *)out = 12600;
    } else if (ioctl < READ_VBATT || ioctl > CLEAR_MSG_FILTERS || ioctl == 6) {
        rc = ioctl == 1 || ioctl == 2 ? ERR_NOT_SUPPORTED : ERR_INVALID_IOCTL_ID;
    } else if (!c) {
        rc = ERR_INVALID_CHANNEL_ID;
    } else if (ioctl == FIVE_BAUD_INIT || ioctl == FAST_INIT) {
        rc = ERR_NOT_SUPPORTED; /* K-line inits; this adapter has CAN channels only */
    } else if (ioctl == CLEAR_RX_BUFFER) {
        c->count = 0;
    } else if (ioctl == CLEAR_PERIODIC_MSGS) {
        memset(c->periodic, 0, sizeof c->periodic);
    } else if (ioctl == CLEAR_MSG_FILTERS) {
        memset(c->filters, 0, sizeof c->filters);
    }
    pthread_mutex_unlock(&lock);
    return rc ? fail(rc, "ioctl failed") : NOERROR;
}

API PassThruReadVersion(uint32_t device, char *firmware, char *dll, char *api) {
    if (!device_open(device)) return fail(ERR_INVALID_DEVICE_ID, "device not open");
    if (!firmware || !dll || !api) return fail(ERR_NULL_PARAMETER, "null version buffer");
    strcpy(firmware, "1.0 stand-in");
    strcpy(dll, "1.0 stand-in");
    strcpy(api, "04.04");
    return NOERROR;
}

API PassThruGetLastError(char *text) {
    if (!text) return ERR_NULL_PARAMETER;
    snprintf(text, 80, "%s", last_error);
    return NOERROR;
}
