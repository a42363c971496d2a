/*
 * Stand-in for the macOS host of the Metal renderer, built by Maven with the machine's gcc into the stand-in class
 * path as native/macos-arm64/libmetalith.dylib (for this machine's processor; not in the mod's jar):
 * - the mod's bundled Metal library (mv_*, mvfx_*): nothing is drawn, but a context keeps its meshes' byte sizes and
 *   triangle counts, and a frame counts its draws, their triangles and its own time;
 * - MoltenVK's Vulkan entry points for the game's device, with VK_EXT_metal_objects: an exported MTLTexture is a
 *   small description of the stand-in VkImage (its size, format and usage), the command queue a tagged object.
 */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TEXTURE_TAG 0x4d544c54u /* MTLT */
#define QUEUE_TAG 0x4d544c51u   /* MTLQ */
#define CONTEXT_TAG 0x4d56434fu /* MVCO */
#define FX_TAG 0x4d564658u      /* MVFX */

static _Thread_local char last_error[512];

static uint32_t fail(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vsnprintf(last_error, sizeof last_error, format, args);
    va_end(args);
    return 1;
}

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

/* ---- MoltenVK: the device, its queue and the Metal objects it exports ---- */

typedef struct { uint32_t tag, width, height, pixel_format, usage, storage_mode, hazard_tracking, texture_type, sample_count; } mtl_texture;
/* The stand-in VkImage, written by the game's Vulkan backend: size, VkFormat and VkImageUsageFlags, then its MTLTexture. */
typedef struct { uint32_t width, height, format, usage; mtl_texture metal; } vk_image;
typedef struct { uint32_t tag; } mtl_queue;
typedef struct { int32_t type; void *next; } vk_chain;
typedef struct { int32_t type; void *next; vk_image *image; uint64_t image_view, buffer_view; uint32_t plane; mtl_texture *texture; } vk_export_texture;
typedef struct { int32_t type; void *next; void *queue; mtl_queue *metal; } vk_export_queue;

static mtl_queue command_queue = {QUEUE_TAG};
static char vk_queue[64], vk_physical[64];

static int32_t vk_create_instance(const void *info, const void *allocator, void **instance) {
    return (*instance = calloc(1, 64)) ? 0 : -1;
}

static int32_t vk_enumerate_none(const void *first, uint32_t *count, void *properties) {
    *count = 0;
    return 0;
}

static int32_t vk_enumerate_physical_devices(void *instance, uint32_t *count, void **devices) {
    if (devices && *count > 0) devices[0] = vk_physical;
    *count = 1;
    return 0;
}

static int32_t vk_create_device(void *physical, const void *info, const void *allocator, void **device) {
    return (*device = calloc(1, 64)) ? 0 : -1;
}

static void vk_get_device_queue(void *device, uint32_t family, uint32_t index, void **queue) {
    *queue = vk_queue;
}

static void vk_export_metal_objects(void *device, vk_chain *info) {
    for (vk_chain *part = info->next; part; part = part->next) {
        if (part->type == 1000311006) { /* VkExportMetalTextureInfoEXT */
            vk_export_texture *export = (vk_export_texture *) part;
            vk_image *image = export->image;
            mtl_texture *texture = &image->metal;
            /* VK_FORMAT_R8G8B8A8_UNORM and VK_FORMAT_D32_SFLOAT become MTLPixelFormatRGBA8Unorm and Depth32Float. */
            uint32_t format = image->format == 37 ? 70 : image->format == 126 ? 252 : 0;
            /* Sampled becomes shader-read (1); a colour or depth attachment a render target (4). */
            uint32_t usage = (image->usage & 0x4 ? 1 : 0) | (image->usage & 0x30 ? 4 : 0);
            *texture = (mtl_texture) {TEXTURE_TAG, image->width, image->height, format, usage, 2, 0, 2, 1};
            export->texture = texture;
        } else if (part->type == 1000311003) { /* VkExportMetalCommandQueueInfoEXT */
            ((vk_export_queue *) part)->metal = &command_queue;
        }
    }
}

typedef struct { const char *name; void *function; } entry;

static void *find(const entry *entries, const char *name) {
    for (; entries->name; entries++) {
        if (strcmp(entries->name, name) == 0) return entries->function;
    }
    return NULL;
}

void *vkGetDeviceProcAddr(void *device, const char *name) {
    static const entry device_entries[] = {
        {"vkGetDeviceQueue", vk_get_device_queue}, {"vkExportMetalObjectsEXT", vk_export_metal_objects}, {NULL, NULL}};
    return find(device_entries, name);
}

void *vkGetInstanceProcAddr(void *instance, const char *name) {
    static const entry instance_entries[] = {
        {"vkGetInstanceProcAddr", vkGetInstanceProcAddr}, {"vkGetDeviceProcAddr", vkGetDeviceProcAddr},
        {"vkCreateInstance", vk_create_instance}, {"vkEnumerateInstanceExtensionProperties", vk_enumerate_none},
        {"vkEnumerateInstanceLayerProperties", vk_enumerate_none},
        {"vkEnumeratePhysicalDevices", vk_enumerate_physical_devices}, {"vkCreateDevice", vk_create_device},
        {NULL, NULL}};
    return find(instance_entries, name);
}

static mtl_texture *texture(const void *handle, const char *what) {
    const mtl_texture *texture = handle;
    if (!texture || texture->tag != TEXTURE_TAG) {
        fail("%s is not an exported MTLTexture", what);
        return NULL;
    }
    return (mtl_texture *) texture;
}

/* A context made on the exported command queue, tagged so that a stray pointer is refused (by tagged). */
static void *create(const mtl_queue *queue, size_t size, uint32_t tag) {
    if (!queue || queue->tag != QUEUE_TAG) {
        fail("no MTLCommandQueue given");
        return NULL;
    }
    uint32_t *made = calloc(1, size);
    if (made) *made = tag;
    return made;
}

static void *tagged(void *handle, uint32_t tag, const char *what) {
    if (!handle || *(uint32_t *) handle != tag) {
        fail("null or unknown %s", what);
        return NULL;
    }
    return handle;
}

/* Frames submitted and completed (at once: nothing is waited for), and their times since the stats last read them. */
typedef struct {
    uint64_t submitted, completed;
    uint32_t window_frames;
    double last_ms, window_sum, window_max, window_min;
} timing;

static void timed(timing *t, double start) {
    double ms = now_ms() - start;
    t->submitted++;
    t->completed++;
    t->last_ms = ms;
    t->window_max = t->window_frames && t->window_max > ms ? t->window_max : ms;
    t->window_min = t->window_frames && t->window_min < ms ? t->window_min : ms;
    t->window_sum += ms;
    t->window_frames++;
}

/* The window's mean, max and min, then a new window. */
static void take_window(timing *t, double *mean, double *max, double *min) {
    *mean = t->window_frames ? t->window_sum / t->window_frames : 0;
    *max = t->window_max;
    *min = t->window_min;
    t->window_frames = 0;
    t->window_sum = t->window_max = t->window_min = 0;
}

/* ---- The Metal LOD renderer: meshes and frames ---- */

typedef struct { uint64_t bytes, triangles; int live; } mesh;

typedef struct {
    uint32_t tag;
    mesh *meshes;
    uint32_t capacity, used, live;
    uint32_t *free_slots;
    uint32_t free_count;
    uint64_t resident_bytes, last_triangles;
    uint32_t last_draws;
    timing frames;
} context;

/* A mesh made off the render thread, until a context takes it. */
typedef struct { uint64_t bytes, triangles; } prepared;

static int drawable_timing;
static uint64_t drawables, drawable_nanos, drawable_max;

static context *ctx(void *handle) { return tagged(handle, CONTEXT_TAG, "context"); }

const char *mv_last_error(void) { return last_error; }

uint32_t mv_abi_check(uint32_t version, uint32_t uniforms, uint32_t draw, uint32_t stats) {
    if (version != 6 || uniforms != 128 || draw != 16 || stats != 88) {
        return fail("ABI mismatch: the library has version 6 with 128-byte uniforms, 16-byte draws and 88-byte stats;"
                " the caller has version %u with %u, %u and %u", version, uniforms, draw, stats);
    }
    return 0;
}

void *mv_context_create(void *queue) { return create(queue, sizeof(context), CONTEXT_TAG); }

void mv_context_destroy(void *handle) {
    context *c = ctx(handle);
    if (!c) return;
    fprintf(stderr, "[Metal stand-in] context destroyed: %u meshes (%llu bytes) released after %llu frames\n", c->live,
            (unsigned long long) c->resident_bytes, (unsigned long long) c->frames.submitted);
    c->tag = 0;
    free(c->meshes);
    free(c->free_slots);
    free(c);
}

uint32_t mv_context_wait_idle(void *handle) { return ctx(handle) ? 0 : 1; }

static int measure(const void *ov, uint32_t ovc, const void *oi, uint32_t oic, const void *wv, uint32_t wvc,
        const void *wi, uint32_t wic, prepared *out) {
    if ((ovc && !ov) || (oic && !oi) || (wvc && !wv) || (wic && !wi)) {
        return fail("mesh buffer missing for its count (%u/%u opaque, %u/%u water)", ovc, oic, wvc, wic);
    }
    out->bytes = (uint64_t) (ovc + wvc) * 16 + (uint64_t) (oic + wic) * 4;
    out->triangles = ((uint64_t) oic + wic) / 3;
    return 0;
}

static uint32_t adopt(context *c, const prepared *made, uint32_t *slot) {
    uint32_t at;
    if (c->free_count > 0) {
        at = c->free_slots[--c->free_count];
    } else {
        if (c->used == c->capacity) {
            uint32_t capacity = c->capacity ? c->capacity * 2 : 256;
            mesh *meshes = realloc(c->meshes, capacity * sizeof(mesh));
            uint32_t *free_slots = realloc(c->free_slots, capacity * sizeof(uint32_t));
            if (meshes) c->meshes = meshes;
            if (free_slots) c->free_slots = free_slots;
            if (!meshes || !free_slots) return fail("out of memory for %u meshes", capacity);
            c->capacity = capacity;
        }
        at = c->used++;
    }
    c->meshes[at] = (mesh) {made->bytes, made->triangles, 1};
    c->live++;
    c->resident_bytes += made->bytes;
    *slot = at;
    return 0;
}

uint32_t mv_mesh_upload(void *handle, const void *ov, uint32_t ovc, const void *oi, uint32_t oic, const void *wv,
        uint32_t wvc, const void *wi, uint32_t wic, uint32_t *slot) {
    context *c = ctx(handle);
    prepared made;
    if (!c || measure(ov, ovc, oi, oic, wv, wvc, wi, wic, &made)) return 1;
    return adopt(c, &made, slot);
}

void *mv_mesh_prepare(void *handle, const void *ov, uint32_t ovc, const void *oi, uint32_t oic, const void *wv,
        uint32_t wvc, const void *wi, uint32_t wic) {
    prepared made, *copy;
    if (!ctx(handle) || measure(ov, ovc, oi, oic, wv, wvc, wi, wic, &made)) return NULL;
    if (!(copy = malloc(sizeof made))) fail("out of memory for a prepared mesh");
    else *copy = made;
    return copy;
}

uint32_t mv_mesh_register(void *handle, void *made, uint32_t *slot) {
    context *c = ctx(handle);
    if (!c) return 1;
    if (!made) return fail("no prepared mesh");
    uint32_t status = adopt(c, made, slot);
    if (status == 0) free(made);
    return status;
}

void mv_mesh_discard(void *made) { free(made); }

static mesh *live_mesh(context *c, uint32_t slot) {
    if (slot >= c->used || !c->meshes[slot].live) {
        fail("unknown mesh slot %u", slot);
        return NULL;
    }
    return &c->meshes[slot];
}

uint32_t mv_mesh_release(void *handle, uint32_t slot) {
    context *c = ctx(handle);
    mesh *m = c ? live_mesh(c, slot) : NULL;
    if (!m) return 1;
    m->live = 0;
    c->live--;
    c->resident_bytes -= m->bytes;
    c->free_slots[c->free_count++] = slot;
    return 0;
}

/* One frame: its draws name live meshes; the frame is submitted and, with nothing to wait for, completed. */
static uint32_t frame(context *c, const void *uniforms, const uint8_t *draws, uint32_t count) {
    double start = now_ms();
    uint64_t triangles = 0;
    if (!uniforms || (count && !draws)) return fail("frame without uniforms or draws");
    for (uint32_t i = 0; i < count; i++) {
        int32_t slot;
        memcpy(&slot, draws + 16 * i + 12, sizeof slot);
        mesh *m = live_mesh(c, (uint32_t) slot);
        if (!m) return fail("draw %u names unknown mesh slot %d", i, slot);
        triangles += m->triangles;
    }
    c->last_draws = count;
    c->last_triangles = triangles;
    timed(&c->frames, start);
    if (drawable_timing) {
        uint64_t nanos = (uint64_t) (c->frames.last_ms * 1e6);
        drawables++;
        drawable_nanos += nanos;
        if (nanos > drawable_max) drawable_max = nanos;
    }
    return 0;
}

uint32_t mv_frame_render(void *handle, void *target, const void *uniforms, const uint8_t *draws, uint32_t count) {
    context *c = ctx(handle);
    if (!c || !texture(target, "the LOD target")) return 1;
    return frame(c, uniforms, draws, count);
}

uint32_t mv_frame_render_opaque(void *handle, void *colour, void *depth, const void *uniforms, const uint8_t *draws,
        uint32_t count) {
    context *c = ctx(handle);
    if (!c || !texture(colour, "the colour target") || !texture(depth, "the depth target")) return 1;
    return frame(c, uniforms, draws, count);
}

uint32_t mv_frame_render_layers(void *handle, void *combined, void *opaque, void *depth, const void *uniforms,
        const uint8_t *draws, uint32_t count) {
    context *c = ctx(handle);
    if (!c || !texture(combined, "the combined target") || !texture(opaque, "the opaque target")
            || !texture(depth, "the depth target")) {
        return 1;
    }
    return frame(c, uniforms, draws, count);
}

uint32_t mv_stats(void *handle, uint8_t *out) {
    context *c = ctx(handle);
    if (!c) return 1;
    uint64_t longs[] = {c->frames.submitted, c->frames.completed, c->resident_bytes, c->last_triangles};
    uint32_t ints[] = {c->live, 0, c->last_draws, c->frames.window_frames, 0, 0};
    double doubles[4] = {c->frames.last_ms};
    take_window(&c->frames, &doubles[1], &doubles[2], &doubles[3]);
    memcpy(out, longs, sizeof longs);
    memcpy(out + 32, ints, sizeof ints);
    memcpy(out + 56, doubles, sizeof doubles);
    return 0;
}

uint32_t mv_first_gpu_error(void *handle, char *out, uint32_t capacity) {
    if (!ctx(handle)) return 1;
    if (capacity > 0) out[0] = 0;
    return 0;
}

uint32_t mv_texture_describe(void *handle, uint32_t *out) {
    mtl_texture *t = texture(handle, "the texture");
    if (!t) return 1;
    memcpy(out, &t->width, 8 * sizeof(uint32_t));
    return 0;
}

/* The stand-in's textures hold no pixels, so every pixel reads as the sky value the depth target is cleared to. */
uint32_t mv_debug_depth_probe(void *handle, void *depth, float sky, uint8_t *out) {
    mtl_texture *t = texture(depth, "the depth texture");
    if (!ctx(handle) || !t) return 1;
    uint32_t ints[] = {t->width, t->height, t->width * t->height, 0};
    float floats[] = {0, 0, sky, sky};
    memcpy(out, ints, sizeof ints);
    memcpy(out + 16, floats, sizeof floats);
    return 0;
}

/* With no CAMetalLayer, each frame's render counts as the drawable it would have waited for. */
uint32_t mv_debug_time_drawables(void) {
    drawable_timing = 1;
    return 0;
}

uint32_t mv_debug_take_drawable_times(uint64_t *out) {
    out[0] = drawables;
    out[1] = drawable_nanos;
    out[2] = drawable_max;
    drawables = drawable_nanos = drawable_max = 0;
    return 0;
}

/* ---- MetalFX spatial upscaling ---- */

typedef struct {
    uint32_t tag, scaler_builds, in_width, in_height, out_width, out_height;
    timing frames;
} fx_context;

const char *mvfx_last_error(void) { return last_error; }

uint32_t mvfx_abi_check(uint32_t version, uint32_t stats) {
    if (version != 1 || stats != 64) {
        return fail("MetalFX ABI mismatch: the library has version 1 with 64-byte stats; the caller has version %u"
                " with %u", version, stats);
    }
    return 0;
}

static fx_context *fx(void *handle) { return tagged(handle, FX_TAG, "MetalFX context"); }

void *mvfx_context_create(void *queue) { return create(queue, sizeof(fx_context), FX_TAG); }

void mvfx_context_destroy(void *handle) {
    fx_context *c = fx(handle);
    if (c) {
        c->tag = 0;
        free(c);
    }
}

/* The scaler reads width x height of the input and fills the whole output; it is rebuilt when either size changes. */
uint32_t mvfx_spatial_upscale(void *handle, void *input, uint32_t width, uint32_t height, void *output, uint32_t mode) {
    double start = now_ms();
    fx_context *c = fx(handle);
    mtl_texture *in = texture(input, "the input"), *out = texture(output, "the output");
    if (!c || !in || !out) return 1;
    if (width == 0 || height == 0 || width > in->width || height > in->height) {
        return fail("input region %ux%u is outside the %ux%u input texture", width, height, in->width, in->height);
    }
    if (out->width < width || out->height < height) {
        return fail("output %ux%u is smaller than the input region %ux%u", out->width, out->height, width, height);
    }
    if (mode > 2) return fail("unknown colour processing mode %u", mode);
    if (width != c->in_width || height != c->in_height || out->width != c->out_width || out->height != c->out_height) {
        c->in_width = width;
        c->in_height = height;
        c->out_width = out->width;
        c->out_height = out->height;
        c->scaler_builds++;
    }
    timed(&c->frames, start);
    return 0;
}

uint32_t mvfx_stats(void *handle, uint8_t *out) {
    fx_context *c = fx(handle);
    if (!c) return 1;
    uint64_t longs[] = {c->frames.submitted, c->frames.completed};
    uint32_t ints[] = {c->frames.window_frames, 0, c->scaler_builds, 0};
    double doubles[4];
    take_window(&c->frames, &doubles[0], &doubles[2], &doubles[1]);
    doubles[3] = c->frames.last_ms;
    memcpy(out, longs, sizeof longs);
    memcpy(out + 16, ints, sizeof ints);
    memcpy(out + 32, doubles, sizeof doubles);
    return 0;
}
