/*
 * Stand-in for the Windows registry calls of JNA's Advapi32Util on Linux (libAdvapi32.so, found by
 * Native.load("Advapi32", ...) on jna.library.path). Not a registry: it serves HKEY_LOCAL_MACHINE
 * read-only from a text file, read again at every open of the root. The file is
 * $TXSD_REGISTRY_FILE, else registry.txt beside this library. Its form, one key a [section],
 * values as name=text or name=dword:N (UTF-8):
 *
 *   [SOFTWARE\PassThruSupport.04.04\TXSD Stand-in]
 *   Name=TXSD J2534 stand-in
 *   FunctionLibrary=/path/to/libpassthru.so
 *   ISO15765=dword:1
 *
 * Keys are matched without regard to case, parents of a listed key exist, and a missing key or
 * value gives ERROR_FILE_NOT_FOUND, as on Windows. JNA passes String arguments and reads string
 * data as 4-byte wchar_t on Linux (sizes in bytes count 4 per character), but passes char[]
 * buffers (the names RegEnumKeyExW and RegEnumValueW return) as Java's 2-byte chars, so those
 * get UTF-16. JNA refuses the stdcall convention of its Advapi32 interface off Windows, so only a
 * caller that loads Advapi32 with the C convention reads this (DeviceRegistry off Windows and the
 * bridge stand-in do); Advapi32Util cannot.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>
#include <wctype.h>

#define API __attribute__((visibility("default"))) int32_t

enum { ERROR_FILE_NOT_FOUND = 2, ERROR_INVALID_HANDLE = 6, ERROR_MORE_DATA = 234, ERROR_NO_MORE_ITEMS = 259 };
enum { REG_SZ = 1, REG_DWORD = 4, KEYS = 32, VALUES = 16, TEXT = 512 };

typedef struct { wchar_t name[128]; uint32_t type, dword; wchar_t text[TEXT]; } Value;
typedef struct { wchar_t path[TEXT]; Value values[VALUES]; int count; } Key;
typedef struct { wchar_t path[TEXT]; } Handle;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Key keys[KEYS];
static int key_count;

/* Decodes UTF-8 [s] into [out] of [n] wide characters, trimming the line end. */
static void widen(const char *s, wchar_t *out, size_t n) {
    size_t k = 0;
    const unsigned char *p = (const unsigned char *)s;
    while (*p && *p != '\n' && *p != '\r' && k + 1 < n) {
        uint32_t c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        c &= more == 3 ? 0x07 : more == 2 ? 0x0F : more == 1 ? 0x1F : 0x7F;
        while (more-- && (*p & 0xC0) == 0x80) c = c << 6 | (*p++ & 0x3F);
        out[k++] = (wchar_t)c;
    }
    out[k] = 0;
}

static void load(void) {
    char line[2048], path[4096];
    const char *file = getenv("TXSD_REGISTRY_FILE");
    Dl_info self;
    FILE *f;
    if (!file || !*file) {
        /* registry.txt in the folder of this library */
        if (!dladdr((void *)load, &self) || !self.dli_fname) return;
        snprintf(path, sizeof path, "%s", self.dli_fname);
        *(strrchr(path, '/') ? strrchr(path, '/') + 1 : path) = 0;
        strncat(path, "registry.txt", sizeof path - strlen(path) - 1);
        file = path;
    }
    key_count = 0;
    if (!(f = fopen(file, "r"))) return;
    while (fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        if (line[0] == '[' && strchr(line, ']') && key_count < KEYS) {
            *strchr(line, ']') = 0;
            memset(&keys[key_count], 0, sizeof keys[key_count]);
            widen(line + 1, keys[key_count++].path, TEXT);
        } else if (line[0] != '#' && eq && key_count && keys[key_count - 1].count < VALUES) {
            Value *v = &keys[key_count - 1].values[keys[key_count - 1].count++];
            *eq = 0;
            widen(line, v->name, 128);
            v->type = strncmp(eq + 1, "dword:", 6) ? REG_SZ : REG_DWORD;
            if (v->type == REG_DWORD) v->dword = (uint32_t)strtoul(eq + 7, NULL, 0);
            else widen(eq + 1, v->text, TEXT);
        }
    }
    fclose(f);
}

/* Compares the first [n] characters (all when n < 0) without regard to case. */
static int same(const wchar_t *a, const wchar_t *b, long n) {
    for (; n; n--, a++, b++) {
        if (towlower(*a) != towlower(*b)) return 0;
        if (!*a) return 1;
    }
    return 1;
}

static Key *find(const wchar_t *path) {
    int i;
    for (i = 0; i < key_count; i++) if (same(keys[i].path, path, -1)) return &keys[i];
    return NULL;
}

/* The child of [path] (n characters) that key path [k] lies under, or NULL; length to [len]. */
static const wchar_t *child_of(const wchar_t *k, const wchar_t *path, size_t n, size_t *len) {
    const wchar_t *name;
    if (n && (!same(k, path, n) || k[n] != L'\\')) return NULL;
    name = n ? k + n + 1 : k;
    *len = wcschr(name, L'\\') ? (size_t)(wcschr(name, L'\\') - name) : wcslen(name);
    return name;
}

/* The name of the [index]th direct child of [path] in file order, or NULL; length to [len]. */
static const wchar_t *child(const wchar_t *path, int index, size_t *len) {
    size_t n = wcslen(path), other;
    int i, j;
    for (i = 0; i < key_count; i++) {
        const wchar_t *name = child_of(keys[i].path, path, n, len), *seen = NULL;
        for (j = 0; name && j < i && !seen; j++)
            if ((seen = child_of(keys[j].path, path, n, &other)) && (other != *len || !same(seen, name, *len)))
                seen = NULL;
        if (name && !seen && !index--) return name;
    }
    return NULL;
}

/* Writes [len] characters of [s] and a 0 as 2-byte units, the form of a Java char[] under JNA. */
static void narrow(uint16_t *out, const wchar_t *s, size_t len) {
    size_t i;
    for (i = 0; i < len; i++) out[i] = (uint16_t)s[i];
    out[len] = 0;
}

static uint32_t value_size(const Value *v) {
    return v->type == REG_DWORD ? 4 : (uint32_t)((wcslen(v->text) + 1) * sizeof(wchar_t));
}

/* Copies [v]'s type and data as the Reg*Value calls do; ERROR_MORE_DATA when [data] is short. */
static int32_t give_value(const Value *v, uint32_t *type, uint8_t *data, uint32_t *size) {
    uint32_t need = value_size(v);
    if (type) *type = v->type;
    if (data && (!size || *size < need)) { if (size) *size = need; return ERROR_MORE_DATA; }
    if (data) memcpy(data, v->type == REG_DWORD ? (void *)&v->dword : (void *)v->text, need);
    if (size) *size = need;
    return 0;
}

/* HKEY_CLASSES_ROOT..., sign-extended on 64 bits as JNA's WinReg makes them. */
static int predefined(void *h) {
    uint64_t v = (uintptr_t)h;
    return (v >> 32 == 0 || v >> 32 == 0xFFFFFFFFu) && (uint32_t)v >= 0x80000000u && (uint32_t)v <= 0x80000010u;
}

/* Of the predefined roots only HKEY_LOCAL_MACHINE (0x80000002) exists here. */
static const wchar_t *key_path(void *h) {
    if (predefined(h)) return (uint32_t)(uintptr_t)h == 0x80000002u ? L"" : NULL;
    return h ? ((Handle *)h)->path : NULL;
}

API RegOpenKeyExW(void *root, const wchar_t *sub, uint32_t options, uint32_t sam, void **out) {
    const wchar_t *base;
    wchar_t path[TEXT];
    size_t n;
    int i, found = 0;
    (void)options; (void)sam;
    pthread_mutex_lock(&lock);
    base = key_path(root);
    if (base && !*base) load();
    if (base) {
        swprintf(path, TEXT, L"%ls%ls%ls", base, *base && sub && *sub ? L"\\" : L"", sub ? sub : L"");
        n = wcslen(path);
        found = !n;
        for (i = 0; i < key_count && !found; i++)
            found = same(keys[i].path, path, n) && (!keys[i].path[n] || keys[i].path[n] == L'\\');
    }
    if (found && (*out = malloc(sizeof(Handle)))) wcscpy(((Handle *)*out)->path, path);
    pthread_mutex_unlock(&lock);
    return !base ? ERROR_INVALID_HANDLE : found ? 0 : ERROR_FILE_NOT_FOUND;
}

API RegCloseKey(void *h) {
    if (h && !predefined(h)) free(h);
    return 0;
}

API RegQueryInfoKeyW(void *h, uint16_t *cls, uint32_t *cls_len, uint32_t *reserved, uint32_t *subkeys,
                     uint32_t *max_subkey, uint32_t *max_class, uint32_t *values, uint32_t *max_name,
                     uint32_t *max_value, uint32_t *security, void *written) {
    const wchar_t *path;
    const Key *k;
    uint32_t count = 0, longest = 0, i;
    size_t len;
    (void)reserved; (void)security; (void)written;
    pthread_mutex_lock(&lock);
    if (!(path = key_path(h))) { pthread_mutex_unlock(&lock); return ERROR_INVALID_HANDLE; }
    while (child(path, count, &len)) { if (len > longest) longest = len; count++; }
    if (cls && cls_len && *cls_len) cls[0] = 0;
    if (cls_len) *cls_len = 0;
    if (subkeys) *subkeys = count;
    if (max_subkey) *max_subkey = longest;
    if (max_class) *max_class = 0;
    k = find(path);
    if (values) *values = k ? k->count : 0;
    if (max_name) *max_name = 0;
    if (max_value) *max_value = 0;
    for (i = 0; k && i < (uint32_t)k->count; i++) {
        if (max_name && wcslen(k->values[i].name) > *max_name) *max_name = wcslen(k->values[i].name);
        if (max_value && value_size(&k->values[i]) > *max_value) *max_value = value_size(&k->values[i]);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

API RegEnumKeyExW(void *h, uint32_t index, uint16_t *name, uint32_t *name_len, uint32_t *reserved,
                  uint16_t *cls, uint32_t *cls_len, void *written) {
    const wchar_t *path, *found = NULL;
    size_t len = 0;
    int32_t rc = 0;
    (void)reserved; (void)written;
    pthread_mutex_lock(&lock);
    if (!(path = key_path(h))) rc = ERROR_INVALID_HANDLE;
    else if (!(found = child(path, index, &len))) rc = ERROR_NO_MORE_ITEMS;
    else if (!name || !name_len || *name_len < len + 1) rc = ERROR_MORE_DATA;
    else { narrow(name, found, len); *name_len = len; }
    if (!rc && cls && cls_len && *cls_len) cls[0] = 0;
    if (!rc && cls_len) *cls_len = 0;
    pthread_mutex_unlock(&lock);
    return rc;
}

/* JNA passes lpReserved as an int 0 here, hence the uint32_t. */
API RegQueryValueExW(void *h, const wchar_t *name, uint32_t reserved, uint32_t *type, uint8_t *data, uint32_t *size) {
    const wchar_t *path;
    const Key *k;
    int32_t rc = ERROR_FILE_NOT_FOUND;
    int i;
    (void)reserved;
    pthread_mutex_lock(&lock);
    if (!(path = key_path(h))) rc = ERROR_INVALID_HANDLE;
    else if ((k = find(path)) && name)
        for (i = 0; i < k->count; i++)
            if (same(k->values[i].name, name, -1)) { rc = give_value(&k->values[i], type, data, size); break; }
    pthread_mutex_unlock(&lock);
    return rc;
}

API RegEnumValueW(void *h, uint32_t index, uint16_t *name, uint32_t *name_len, uint32_t *reserved,
                  uint32_t *type, uint8_t *data, uint32_t *size) {
    const wchar_t *path;
    const Key *k = NULL;
    int32_t rc = 0;
    size_t len = 0;
    (void)reserved;
    pthread_mutex_lock(&lock);
    if (!(path = key_path(h))) rc = ERROR_INVALID_HANDLE;
    else if (!(k = find(path)) || index >= (uint32_t)k->count) rc = ERROR_NO_MORE_ITEMS;
    else if (!name || !name_len || *name_len < (len = wcslen(k->values[index].name)) + 1) rc = ERROR_MORE_DATA;
    else {
        narrow(name, k->values[index].name, len);
        *name_len = len;
        rc = give_value(&k->values[index], type, data, size);
    }
    pthread_mutex_unlock(&lock);
    return rc;
}
