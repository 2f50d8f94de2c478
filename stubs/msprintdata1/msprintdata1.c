/*
 * Stand-in for Masung's native print-data library msprintdata1, which can't be had here. It builds
 * ESC/POS data into one buffer: QR and DataMatrix codes (GS ( k), BMP files as GS v 0 rasters and
 * NV graphics (GS ( L). Data1GetPrintDataA gives the buffer as hex text, Data1Release empties it.
 * Negative results: -1 a bad argument, -2 a file that can't be read, -3 a BMP it can't take.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned char *data;
static size_t used, room;
static char *hex;

static int append(const unsigned char *bytes, size_t n) {
    if (used + n > room) {
        size_t grown = (used + n) * 2;
        unsigned char *more = realloc(data, grown);
        if (more == NULL) return -1;
        data = more;
        room = grown;
    }
    memcpy(data + used, bytes, n);
    used += n;
    return 0;
}

/* GS ( k pL pH cn fn params: one 2D code function with its parameter bytes. */
static int code_function(unsigned char cn, unsigned char fn, const unsigned char *params, size_t n) {
    size_t length = n + 2;
    unsigned char head[7] = {0x1D, 0x28, 0x6B, length & 0xFF, length >> 8, cn, fn};
    return append(head, sizeof head) || append(params, n) ? -1 : 0;
}

int Data1PrintQrcode(const char *codeString, int moduleSize, int ecLevel, int model) {
    if (codeString == NULL || *codeString == 0 || strlen(codeString) > 7089 || moduleSize < 1
        || moduleSize > 16 || ecLevel < 0 || ecLevel > 3 || model < 1 || model > 2) return -1;
    unsigned char modelParams[2] = {'0' + model, 0}, size = moduleSize, level = '0' + ecLevel;
    unsigned char store = '0', print = '0';
    size_t store_len = strlen(codeString);
    unsigned char *stored = malloc(store_len + 1);
    if (stored == NULL) return -1;
    stored[0] = store;
    memcpy(stored + 1, codeString, store_len);
    int ret = code_function(0x31, 0x41, modelParams, 2) || code_function(0x31, 0x43, &size, 1)
              || code_function(0x31, 0x45, &level, 1) || code_function(0x31, 0x50, stored, store_len + 1)
              || code_function(0x31, 0x51, &print, 1);
    free(stored);
    return ret ? -1 : 0;
}

int Data1PrintDataMatrix(const char *codeString, int moduleSize) {
    if (codeString == NULL || *codeString == 0 || strlen(codeString) > 3116 || moduleSize < 2
        || moduleSize > 16) return -1;
    unsigned char shape[3] = {0, 0, 0}, size = moduleSize, print = '0';
    size_t store_len = strlen(codeString);
    unsigned char *stored = malloc(store_len + 1);
    if (stored == NULL) return -1;
    stored[0] = '0';
    memcpy(stored + 1, codeString, store_len);
    int ret = code_function(0x36, 0x42, shape, 3) || code_function(0x36, 0x43, &size, 1)
              || code_function(0x36, 0x50, stored, store_len + 1) || code_function(0x36, 0x51, &print, 1);
    free(stored);
    return ret ? -1 : 0;
}

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static long le32(const unsigned char *p) { return (long) (int) (p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24); }

/* Reads a 1-bit or 24-bit uncompressed BMP into rows of (width + 7) / 8 bytes, 1 for a dark dot. */
static int load_bmp(const char *path, unsigned char **rows, int *width, int *height) {
    if (path == NULL || *path == 0) return -1;
    FILE *file = fopen(path, "rb");
    if (file == NULL) return -2;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    unsigned char *bmp = size > 54 ? malloc(size) : NULL;
    int ok = bmp != NULL && fread(bmp, 1, size, file) == (size_t) size;
    fclose(file);
    if (!ok) {
        free(bmp);
        return -3;
    }
    long offset = le32(bmp + 10), w = le32(bmp + 18), h = le32(bmp + 22);
    unsigned bpp = le16(bmp + 28);
    int top_down = h < 0;
    if (top_down) h = -h;
    long stride = (w * bpp + 31) / 32 * 4;
    const unsigned char *palette = bmp + 14 + le32(bmp + 14);
    if (bmp[0] != 'B' || bmp[1] != 'M' || (bpp != 1 && bpp != 24) || le32(bmp + 30) != 0 || w <= 0
        || h <= 0 || w > 65535 || h > 65535 || offset + stride * h > size
        || (bpp == 1 && palette + 8 > bmp + offset)) {
        free(bmp);
        return -3;
    }
    int row_bytes = (w + 7) / 8;
    *rows = calloc((size_t) row_bytes * h, 1);
    for (long y = 0; *rows != NULL && y < h; y++) {
        const unsigned char *line = bmp + offset + stride * (top_down ? y : h - 1 - y);
        for (long x = 0; x < w; x++) {
            const unsigned char *bgr = bpp == 24 ? line + x * 3 : palette + 4 * ((line[x / 8] >> (7 - x % 8)) & 1);
            if ((bgr[2] * 299 + bgr[1] * 587 + bgr[0] * 114) / 1000 < 128) (*rows)[y * row_bytes + x / 8] |= 0x80 >> (x % 8);
        }
    }
    free(bmp);
    *width = (int) w;
    *height = (int) h;
    return *rows == NULL ? -1 : 0;
}

int Data1PrintDiskbmpfile(const char *bmpfilepath) {
    unsigned char *rows;
    int width, height, ret = load_bmp(bmpfilepath, &rows, &width, &height);
    if (ret != 0) return ret;
    int row_bytes = (width + 7) / 8;
    unsigned char head[8] = {0x1D, 0x76, 0x30, 0, row_bytes & 0xFF, row_bytes >> 8, height & 0xFF, height >> 8};
    ret = append(head, sizeof head) || append(rows, (size_t) row_bytes * height) ? -1 : 0;
    free(rows);
    return ret;
}

/* GS ( L fn 67: NV graphics in raster format under the key code of two digits, "01" to "99". */
int Data1SetNvbmp(int nvbitmapnum, const char *bmpfilepath) {
    if (nvbitmapnum < 1 || nvbitmapnum > 99) return -1;
    unsigned char *rows;
    int width, height, ret = load_bmp(bmpfilepath, &rows, &width, &height);
    if (ret != 0) return ret;
    size_t k = (size_t) (width + 7) / 8 * height, p = 11 + k;
    if (p > 65535) {
        free(rows);
        return -3;
    }
    unsigned char head[16] = {0x1D, 0x28, 0x4C, p & 0xFF, p >> 8, 0x30, 0x43, 0x30,
                              '0' + nvbitmapnum / 10, '0' + nvbitmapnum % 10, 1,
                              width & 0xFF, width >> 8, height & 0xFF, height >> 8, 0x31};
    ret = append(head, sizeof head) || append(rows, k) ? -1 : 0;
    free(rows);
    return ret;
}

const char *Data1GetPrintDataA(void) {
    free(hex);
    hex = malloc(used * 3 + 1);
    if (hex == NULL) return "";
    hex[0] = 0;
    for (size_t i = 0; i < used; i++) sprintf(hex + (i ? i * 3 - 1 : 0), i ? " %02X" : "%02X", data[i]);
    return hex;
}

int Data1Release(void) {
    used = 0;
    return 0;
}
