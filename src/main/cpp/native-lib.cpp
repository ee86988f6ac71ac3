// native-lib: the JNI side of com.lanrefen.tools.ThetaTool. It loads a dual-fisheye photo
// (OpenCV; LibRaw for DNG), maps it through the lens model of com.lanrefen.pso.CustomFunction,
// aligns and blends the two lenses across the seam, levels the result with the matrix Java
// passes and writes JPEG/PNG (OpenCV) or a linear DNG (libtiff). One photo at a time, global state.
// Every image is CV_16UC3 BGR (8-bit sources scaled by 257). Calls taking (part, parts) fill rows
// [part*h/parts, (part+1)*h/parts) of their target and run concurrently: they never allocate.
#include <jni.h>
#include <libraw.h>
#define TIFF_DISABLE_DEPRECATED  // keeps tiff.h from declaring int64, which OpenCV also declares
#include <tiffio.h>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <cstdint>
#include <memory>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#define JF(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_lanrefen_tools_ThetaTool_##name

namespace {

const double PI = 3.14159265358979323846;
const int TW = 1024, TH = 512;  // preview size
const int LUTN = 4096;          // entries of the inverse-polynomial table
const int NBLK = 32;            // column blocks of the fine alignment
const int CLIP = 247 * 257;     // a channel at or above this counts as clipped

// Per-size trigonometry: column k has azimuth 2*pi*(k+0.5)/w - pi, row r polar angle pi*(r+0.5)/h.
struct Grid {
  std::vector<double> ca, sa, st, ct;
  void build(int w, int h) {
    ca.resize(w), sa.resize(w), st.resize(h), ct.resize(h);
    for (int k = 0; k < w; ++k) ca[k] = std::cos(2 * PI * (k + 0.5) / w - PI), sa[k] = std::sin(2 * PI * (k + 0.5) / w - PI);
    for (int r = 0; r < h; ++r) st[r] = std::sin(PI * (r + 0.5) / h), ct[r] = std::cos(PI * (r + 0.5) / h);
  }
  // The direction of row r, column k turned by the row-major 3x3 m.
  void ray(const double* m, int r, int k, double& cx, double& cy, double& cz) const {
    double dx = -st[r] * sa[k], dy = ct[r], dz = st[r] * ca[k];
    cx = m[0] * dx + m[1] * dy + m[2] * dz, cy = m[3] * dx + m[4] * dy + m[5] * dz, cz = m[6] * dx + m[7] * dy + m[8] * dz;
  }
};

// Lens geometry from the calibration: centres, radius, lens-1 rotation (row-major), reach, table
// of the normalized radius as a function of the angle off the axis.
struct Lens {
  double cx[2], cy[2], r, R[9], phimax, scale;
  std::vector<double> rho;
};

cv::Mat g_src, g_layer[2], g_blend, g_out, g_dp, g_mask, g_acc;
int g_kind = -1;                  // 0 8-bit, 1 16-bit, 2 DNG; -1 nothing loaded
double g_p[8];
std::vector<jint> g_thumb;
Grid g_full, g_th;
Lens g_lens;
int g_lo[2], g_hi[2];             // layer l holds camera-frame rows [g_lo[l], g_hi[l])
int g_shift = 0;                  // layer 1 row r shows what layer 0 shows at row r + shift
std::vector<float> g_colShift;    // per column shift after the fine alignment
int g_runLeft = -1, g_runCount = 0, g_runKind = 0;

double poly(double x) { return ((0.137587 * x + 0.221408779) * x - 0.38741714) * x * x + 1.1039452188 * x; }

// atan2 within about 1.2e-5 rad (Abramowitz & Stegun 4.4.49)
inline double fatan2(double y, double x) {
  double ax = std::fabs(x), ay = std::fabs(y), mx = std::max(ax, ay);
  if (mx == 0) return 0;
  double t = std::min(ax, ay) / mx, s = t * t;
  double a = t * (0.9998660 + s * (-0.3302995 + s * (0.1801410 + s * (-0.0851330 + s * 0.0208351))));
  if (ay > ax) a = PI / 2 - a;
  if (x < 0) a = PI - a;
  return y < 0 ? -a : a;
}

void rotMul(double* R, int axis, double deg) {  // R = R * rotation about axis (0 x, 1 y, 2 z)
  double a = deg * PI / 180, c = std::cos(a), s = std::sin(a), M[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1}, T[9];
  int i = (axis + 1) % 3, j = (axis + 2) % 3;
  M[i * 3 + i] = c, M[i * 3 + j] = -s, M[j * 3 + i] = s, M[j * 3 + j] = c;
  for (int u = 0; u < 3; ++u)
    for (int v = 0; v < 3; ++v) T[u * 3 + v] = R[u * 3] * M[v] + R[u * 3 + 1] * M[3 + v] + R[u * 3 + 2] * M[6 + v];
  std::copy(T, T + 9, R);
}

// Rebuilds the lens model and the layer buffers from the calibration and the photo size.
void updateGeometry() {
  if (g_src.empty()) return;
  const int W = g_src.cols, H = g_src.rows;
  const double s = H / 3648.0, gain = std::max(0.05, 1 + g_p[4]);
  Lens& L = g_lens;
  L.r = H / 2.0;
  L.cx[0] = W / 4.0 + g_p[0] * s, L.cy[0] = H / 2.0 + g_p[1] * s;
  L.cx[1] = 3 * W / 4.0 + g_p[2] * s, L.cy[1] = H / 2.0 + g_p[3] * s;
  double R[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
  rotMul(R, 0, g_p[7]), rotMul(R, 2, g_p[6]), rotMul(R, 1, g_p[5]);
  std::copy(R, R + 9, L.R);
  L.phimax = std::min(poly(1) * gain * PI / 2, PI - 0.01);
  L.scale = LUTN / L.phimax;
  L.rho.resize(LUTN + 2);
  for (int i = 0; i <= LUTN; ++i) {  // poly is increasing on [0, 1]: bisection
    double q = i / L.scale / (gain * PI / 2), a = 0, b = 1;
    for (int it = 0; it < 50; ++it) {
      double mid = (a + b) / 2;
      (poly(mid) < q ? a : b) = mid;
    }
    L.rho[i] = (a + b) / 2;
  }
  L.rho[LUTN + 1] = L.rho[LUTN];
  // Layer 0 keeps the rows lens 0 fully sees; layer 1 likewise, its axis tilted by beta from -y.
  double beta = std::acos(std::clamp(R[4], -1.0, 1.0));
  g_lo[0] = 0, g_hi[0] = std::clamp((int)std::floor(L.phimax * H / PI - 0.5) + 1, 1, H);
  g_lo[1] = std::clamp((int)std::ceil((PI - L.phimax + beta) * H / PI - 0.5), 0, H - 1), g_hi[1] = H;
  for (int l = 0; l < 2; ++l) g_layer[l].create(g_hi[l] - g_lo[l], W, CV_16UC3);
}

// Camera direction -> pixel on lens l's fisheye; false where the lens has no data.
inline bool toFish(int l, double x, double y, double z, double& px, double& py) {
  const Lens& L = g_lens;
  if (l) {  // u = R^T c, then flipped so that the lens axis is +y
    const double* R = L.R;
    double ux = R[0] * x + R[3] * y + R[6] * z, uy = R[1] * x + R[4] * y + R[7] * z, uz = R[2] * x + R[5] * y + R[8] * z;
    x = ux, y = -uy, z = uz;
  } else {
    x = -x;
  }
  double s = std::sqrt(x * x + z * z), phi = fatan2(s, y), t = std::min(phi, L.phimax) * L.scale;
  int i = std::min((int)t, LUTN);
  double rho = L.rho[i] + (L.rho[i + 1] - L.rho[i]) * (t - i), k = s > 0 ? rho * L.r / s : 0;
  px = L.cx[l] + x * k, py = L.cy[l] + z * k;
  return phi <= L.phimax;
}

// Bilinear BGR sample of a CV_16UC3 image; x clamped to [x0, x1], or periodic when wrap.
inline void sample(const cv::Mat& m, double x, double y, int x0, int x1, bool wrap, float* o) {
  y = std::clamp(y, 0.0, m.rows - 1.0);
  int iy = (int)y, iy1 = std::min(iy + 1, m.rows - 1), ix, ix1;
  float fy = float(y - iy), fx;
  if (wrap) {
    double fl = std::floor(x);
    fx = float(x - fl), ix = (int)fl;
    ix = ix < 0 ? ix + m.cols : ix >= m.cols ? ix - m.cols : ix;  // x lies within one period of [0, cols)
    ix1 = ix + 1 == m.cols ? 0 : ix + 1;
  } else {
    x = std::clamp(x, (double)x0, (double)x1);
    ix = (int)x, ix1 = std::min(ix + 1, x1), fx = float(x - ix);
  }
  const uint16_t *a = m.ptr<uint16_t>(iy), *b = m.ptr<uint16_t>(iy1);
  for (int c = 0; c < 3; ++c)
    o[c] = (a[3 * ix + c] * (1 - fx) + a[3 * ix1 + c] * fx) * (1 - fy) + (b[3 * ix + c] * (1 - fx) + b[3 * ix1 + c] * fx) * fy;
}

inline void sampleFish(int l, double px, double py, float* o) {
  int h = g_src.cols / 2;
  sample(g_src, px, py, l ? h : 0, l ? g_src.cols - 1 : h - 1, false, o);
}

inline void put16(uint16_t* p, const float* v) {
  for (int c = 0; c < 3; ++c) p[c] = (uint16_t)std::clamp(v[c] + 0.5f, 0.f, 65535.f);
}

inline jint argb(const float* v) {  // BGR 16-bit -> 0xFFRRGGBB
  int b = std::min(255, int(v[0] / 257 + 0.5f)), g = std::min(255, int(v[1] / 257 + 0.5f)), r = std::min(255, int(v[2] / 257 + 0.5f));
  return (jint)(0xFF000000u | (uint32_t)r << 16 | (uint32_t)g << 8 | (uint32_t)b);
}

bool partRows(int part, int parts, int h, int& a, int& b) {
  if (parts <= 0 || part < 0 || part >= parts) return false;
  a = int((long long)part * h / parts), b = int((long long)(part + 1) * h / parts);
  return a < b;
}

void readMatrix(JNIEnv* e, jfloatArray jm, double* m) {  // upper 3x3, row-major, of a column-major 4x4
  float f[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
  if (jm && e->GetArrayLength(jm) >= 16) e->GetFloatArrayRegion(jm, 0, 16, f);
  for (int i = 0; i < 3; ++i)
    for (int j = 0; j < 3; ++j) m[i * 3 + j] = f[4 * j + i];
}

std::string jstr(JNIEnv* e, jstring s) {
  if (!s) return {};
  const char* c = e->GetStringUTFChars(s, nullptr);
  std::string r(c ? c : "");
  if (c) e->ReleaseStringUTFChars(s, c);
  return r;
}

// Decodes a photo to CV_16UC3 BGR; returns 0 (8-bit), 1 (16-bit), 2 (DNG) or -1.
int decodePhoto(const std::string& path, bool bayer, cv::Mat& out) {
  if (bayer) {
    auto raw = std::make_unique<LibRaw>();  // about 750 KB: not on a thread's stack
    auto& pr = raw->imgdata.params;
    // linear 16-bit, as-shot white balance, no data-dependent scaling (brightening or maximum)
    pr.output_bps = 16, pr.gamm[0] = pr.gamm[1] = 1, pr.no_auto_bright = 1, pr.use_camera_wb = 1, pr.adjust_maximum_thr = 0;
    if (raw->open_file(path.c_str()) != LIBRAW_SUCCESS || raw->unpack() != LIBRAW_SUCCESS || raw->dcraw_process() != LIBRAW_SUCCESS) return -1;
    int err = 0;
    libraw_processed_image_t* im = raw->dcraw_make_mem_image(&err);
    if (!im) return -1;
    bool ok = im->type == LIBRAW_IMAGE_BITMAP && im->bits == 16 && (im->colors == 3 || im->colors == 1);
    if (ok) {
      cv::Mat m(im->height, im->width, im->colors == 3 ? CV_16UC3 : CV_16UC1, im->data);
      cv::cvtColor(m, out, im->colors == 3 ? cv::COLOR_RGB2BGR : cv::COLOR_GRAY2BGR);
    }
    LibRaw::dcraw_clear_mem(im);
    return ok ? 2 : -1;
  }
  cv::Mat m;
  try {
    m = cv::imread(path, cv::IMREAD_UNCHANGED);
  } catch (const cv::Exception&) {
    return -1;
  }
  if (m.empty() || (m.depth() != CV_8U && m.depth() != CV_16U)) return -1;
  int code = m.depth() == CV_16U ? 1 : 0;
  if (m.channels() == 2) cv::extractChannel(m, m, 0);
  if (m.channels() == 1) cv::cvtColor(m, m, cv::COLOR_GRAY2BGR);
  else if (m.channels() == 4) cv::cvtColor(m, m, cv::COLOR_BGRA2BGR);
  if (m.channels() != 3) return -1;
  m.convertTo(out, CV_16U, code ? 1 : 257);
  return code;
}

void releaseAll() {
  for (cv::Mat* m : {&g_src, &g_layer[0], &g_layer[1], &g_blend, &g_out, &g_dp, &g_mask}) m->release();
  g_thumb.clear();
  g_kind = -1;
}

// Makes img the loaded photo and allocates what the conversions need.
void setLoaded(const cv::Mat& img, int kind) {
  g_src = img, g_kind = kind;
  g_thumb.assign(TW * TH, (jint)0xFF000000u);
  g_full.build(img.cols, img.rows), g_th.build(TW, TH);
  g_shift = 0, g_colShift.assign(img.cols, 0.f);
  updateGeometry();
}

// Mean absolute difference of layer 0 rows r+s against layer 1 rows r over columns [c0, c1),
// or -1 when the overlap is too small.
double mad(int s, int c0, int c1) {
  int a = std::max(g_lo[1], -s), b = std::min(g_src.rows, g_hi[0] - s), n = b - a;
  if (n < std::max(2, (g_hi[0] - g_lo[1]) / 4)) return -1;
  cv::Rect r0(c0, a + s - g_lo[0], c1 - c0, n), r1(c0, a - g_lo[1], c1 - c0, n);
  return cv::norm(g_layer[0](r0), g_layer[1](r1), cv::NORM_L1) / (3.0 * n * (c1 - c0));
}

// Shift in [lo, hi] with the least mad over columns [c0, c1); ties go to the one nearest pref.
int bestShift(int lo, int hi, int pref, int c0, int c1, int fallback) {
  std::vector<int> ss;
  for (int s = lo; s <= hi; ++s) ss.push_back(s);
  std::stable_sort(ss.begin(), ss.end(), [&](int x, int y) { return std::abs(x - pref) < std::abs(y - pref); });
  int best = fallback;
  double bc = 1e300;
  for (int s : ss) {
    double c = mad(s, c0, c1);
    if (c >= 0 && c < bc) bc = c, best = s;
  }
  return best;
}

bool layersReady() { return !g_src.empty() && !g_layer[0].empty() && !g_layer[1].empty(); }

void endRun() { g_acc.release(), g_runCount = 0, g_runLeft = -1; }  // drops a merge run's sum

}  // namespace

JF(jint, loadConvertImage)(JNIEnv* e, jobject, jstring path, jboolean bayer) {
  releaseAll(), endRun();
  cv::Mat img;
  int code = decodePhoto(jstr(e, path), bayer, img);
  if (code >= 0) setLoaded(img, code);
  return code;
}

// mode counts the photos still to come: a run accumulates a running mean, mode 0 loads it.
JF(jint, loadConvertImages)(JNIEnv* e, jobject, jstring path, jboolean bayer, jint mode) {
  bool cont = g_runCount > 0 && mode == g_runLeft - 1;
  if (!cont) releaseAll(), endRun();
  cv::Mat img;
  int code = decodePhoto(jstr(e, path), bayer, img);
  if (code < 0 || (cont && img.size() != g_acc.size())) {
    endRun();
    return -1;
  }
  if (!cont) {
    g_acc = img, g_runKind = code;
  } else {
    cv::addWeighted(g_acc, g_runCount / (g_runCount + 1.0), img, 1.0 / (g_runCount + 1), 0, g_acc);
    g_runKind = std::max(g_runKind, code);
  }
  ++g_runCount, g_runLeft = mode;
  if (mode <= 0) {
    setLoaded(g_acc, g_runKind);
    endRun();
  }
  return code;
}

JF(void, setCalibParams)(JNIEnv* e, jobject, jdoubleArray p) {
  if (!p) return;
  e->GetDoubleArrayRegion(p, 0, std::min<jsize>(8, e->GetArrayLength(p)), g_p);
  updateGeometry();
}

JF(void, calcConvertedImage)(JNIEnv* e, jobject, jint part, jint parts, jfloatArray jm, jboolean preview) {
  int a, b;
  if (g_src.empty()) return;
  if (preview) {  // 1024 x 512 straight from the fisheye through M, lens chosen by the side
    if (!partRows(part, parts, TH, a, b)) return;
    double m[9];
    readMatrix(e, jm, m);
    for (int r = a; r < b; ++r)
      for (int k = 0; k < TW; ++k) {
        double cx, cy, cz, px, py;
        g_th.ray(m, r, k, cx, cy, cz);
        int l = cy >= 0 ? 0 : 1;
        float v[3] = {0, 0, 0};
        if (toFish(l, cx, cy, cz, px, py)) sampleFish(l, px, py, v);
        g_thumb[r * TW + k] = argb(v);
      }
    return;
  }
  if (!layersReady() || !partRows(part, parts, g_src.rows, a, b)) return;
  const int W = g_src.cols;
  for (int l = 0; l < 2; ++l)  // camera frame: row r at polar angle theta_r from +y
    for (int r = std::max(a, g_lo[l]); r < std::min(b, g_hi[l]); ++r) {
      uint16_t* o = g_layer[l].ptr<uint16_t>(r - g_lo[l]);
      for (int k = 0; k < W; ++k) {
        double st = g_full.st[r], px, py;
        float v[3];
        toFish(l, st * g_full.ca[k], g_full.ct[r], st * g_full.sa[k], px, py);
        sampleFish(l, px, py, v);
        put16(o + 3 * k, v);
      }
    }
}

JF(void, calcAlignImageGlobal)(JNIEnv*, jobject, jint maxd, jint mind) {
  if (!layersReady()) return;
  g_shift = bestShift(std::min(mind, maxd), std::max(mind, maxd), 0, 0, g_src.cols, 0);
  g_colShift.assign(g_src.cols, (float)g_shift);
}

JF(void, colorCorrection)(JNIEnv*, jobject, jfloat maxg) {
  if (!layersReady() || !(maxg > 0)) return;
  int s = g_shift, a = std::max(g_lo[1], -s), b = std::min(g_src.rows, g_hi[0] - s);
  if (b <= a) return;
  cv::Scalar m0 = cv::mean(g_layer[0].rowRange(a + s - g_lo[0], b + s - g_lo[0])), m1 = cv::mean(g_layer[1].rowRange(a - g_lo[1], b - g_lo[1]));
  double lo = std::min<double>(maxg, 1 / maxg), hi = std::max<double>(maxg, 1 / maxg);
  cv::Scalar gain(1, 1, 1);
  for (int c = 0; c < 3; ++c)
    if (m1[c] > 0) gain[c] = std::clamp(m0[c] / m1[c], lo, hi);
  cv::multiply(g_layer[1], gain, g_layer[1]);
}

JF(void, calcAlignImageFine)(JNIEnv*, jobject, jint maxflow) {
  if (!layersReady()) return;
  const int W = g_src.cols, nb = std::min(NBLK, W), mf = std::abs(maxflow);
  std::vector<float> f(nb), t(nb);
  for (int i = 0; i < nb; ++i) f[i] = (float)bestShift(g_shift - mf, g_shift + mf, g_shift, i * W / nb, (i + 1) * W / nb, g_shift);
  auto at = [&](const std::vector<float>& v, int i) { return v[(i % nb + nb) % nb]; };
  for (int i = 0; i < nb; ++i) {  // circular median of three, then two [1 2 1]/4 passes
    float x = at(f, i - 1), y = f[i], z = at(f, i + 1);
    t[i] = std::max(std::min(x, y), std::min(std::max(x, y), z));
  }
  f = t;
  for (int pass = 0; pass < 2; ++pass, f = t)
    for (int i = 0; i < nb; ++i) t[i] = (at(f, i - 1) + 2 * f[i] + at(f, i + 1)) / 4;
  for (int k = 0; k < W; ++k) {  // linear between block centres, around the seam
    double u = (k + 0.5) * nb / W - 0.5;
    int i = (int)std::floor(u);
    float w = float(u - i);
    g_colShift[k] = at(f, i) * (1 - w) + at(f, i + 1) * w;
  }
}

JF(void, calcBlendImage)(JNIEnv*, jobject, jboolean demo) {
  if (!layersReady()) return;
  const int W = g_src.cols, H = g_src.rows, lo1 = g_lo[1], hi0 = g_hi[0];
  g_blend.create(H, W, CV_16UC3);
  g_out.create(H, W, CV_16UC3);
  cv::parallel_for_(cv::Range(0, H), [&](const cv::Range& rr) {
    for (int r = rr.start; r < rr.end; ++r) {
      uint16_t* o = g_blend.ptr<uint16_t>(r);
      const uint16_t* p0 = r < hi0 ? g_layer[0].ptr<uint16_t>(r) : nullptr;
      // the shift holds over the band and tapers to 0 at the lens-1 pole (bottom row)
      double taper = r < hi0 ? 1.0 : double(H - 1 - r) / std::max(1, H - 1 - hi0);
      for (int k = 0; k < W; ++k) {
        float sk = g_colShift[k], v[3];
        int b0 = std::min((int)std::ceil(lo1 + std::max(sk, 0.f)), hi0);  // band [b0, hi0)
        if (r < b0) {
          std::copy(p0 + 3 * k, p0 + 3 * k + 3, o + 3 * k);
          continue;
        }
        double y = std::clamp(r - sk * taper, (double)lo1, H - 1.0);
        int iy = (int)y, iy1 = std::min(iy + 1, H - 1);
        float fy = float(y - iy), w = r < hi0 ? float((r - b0 + 0.5) / (hi0 - b0)) : 1.f;
        const uint16_t *q0 = g_layer[1].ptr<uint16_t>(iy - lo1) + 3 * k, *q1 = g_layer[1].ptr<uint16_t>(iy1 - lo1) + 3 * k;
        for (int c = 0; c < 3; ++c) {
          float v1 = q0[c] + (q1[c] - q0[c]) * fy;
          v[c] = w < 1 ? p0[3 * k + c] + (v1 - p0[3 * k + c]) * w : v1;
        }
        put16(o + 3 * k, v);
      }
    }
  });
  if (demo) {  // "DEMO", about H/16 tall, centred at theta 45 deg, alpha 0
    const int font = cv::FONT_HERSHEY_SIMPLEX;
    int base = 0;
    double scale = H / 16.0 / cv::getTextSize("DEMO", font, 1.0, 1, &base).height;
    int th = std::max(1, (int)std::lround(H / 128.0));
    cv::Size sz = cv::getTextSize("DEMO", font, scale, th, &base);
    cv::Point org(W / 2 - sz.width / 2, H / 4 + sz.height / 2);
    cv::putText(g_blend, "DEMO", org, font, scale, cv::Scalar::all(6000), th + 2 * std::max(1, th / 2), cv::LINE_8);
    cv::putText(g_blend, "DEMO", org, font, scale, cv::Scalar::all(65535), th, cv::LINE_8);
  }
}

JF(void, calcLevelImage)(JNIEnv* e, jobject, jint part, jint parts, jfloatArray jm, jboolean preview) {
  if (g_blend.empty()) return;
  const int W = g_blend.cols, H = g_blend.rows, w = preview ? TW : W, h = preview ? TH : H;
  const Grid& gr = preview ? g_th : g_full;
  int a, b;
  if (!partRows(part, parts, h, a, b)) return;
  double m[9];
  readMatrix(e, jm, m);
  for (int r = a; r < b; ++r)
    for (int k = 0; k < w; ++k) {
      double cx, cy, cz;
      gr.ray(m, r, k, cx, cy, cz);
      double theta = fatan2(std::sqrt(cx * cx + cz * cz), cy), alpha = fatan2(cz, cx);
      float v[3];
      sample(g_blend, (alpha + PI) * W / (2 * PI) - 0.5, theta * H / PI - 0.5, 0, W - 1, true, v);
      if (preview) g_thumb[r * TW + k] = argb(v);
      else put16(g_out.ptr<uint16_t>(r) + 3 * k, v);
    }
}

JF(void, writeImage)(JNIEnv* e, jobject, jstring jpath, jint type) {
  if (g_out.empty()) return;
  std::string path = jstr(e, jpath), suf = path.substr(path.find_last_of('.') + 1);
  for (char& c : suf) c = (char)std::tolower((unsigned char)c);
  if (suf == "dng") {  // linear DNG: 16-bit RGB, LinearRaw, colour matrix = XYZ(D65) -> linear sRGB
    TIFF* t = TIFFOpen(path.c_str(), "w");
    if (!t) return;
    const int W = g_out.cols, H = g_out.rows;
    static const float cm[9] = {3.2404542f, -1.5371385f, -0.4985314f, -0.9692660f, 1.8760108f, 0.0415560f, 0.0556434f, -0.2040259f, 1.0572252f};
    static const float neutral[3] = {1, 1, 1};
    const uint32_t white = 65535;
    TIFFSetField(t, TIFFTAG_SUBFILETYPE, 0);
    TIFFSetField(t, TIFFTAG_IMAGEWIDTH, W);
    TIFFSetField(t, TIFFTAG_IMAGELENGTH, H);
    TIFFSetField(t, TIFFTAG_BITSPERSAMPLE, 16);
    TIFFSetField(t, TIFFTAG_SAMPLESPERPIXEL, 3);
    TIFFSetField(t, TIFFTAG_COMPRESSION, COMPRESSION_NONE);
    TIFFSetField(t, TIFFTAG_PHOTOMETRIC, 34892);
    TIFFSetField(t, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
    TIFFSetField(t, TIFFTAG_ORIENTATION, ORIENTATION_TOPLEFT);
    TIFFSetField(t, TIFFTAG_ROWSPERSTRIP, std::max(1, 65536 / (6 * W)));
    TIFFSetField(t, TIFFTAG_MAKE, "Panorama");
    TIFFSetField(t, TIFFTAG_MODEL, "Linear RGB");
    TIFFSetField(t, TIFFTAG_DNGVERSION, "\1\4\0\0");
    TIFFSetField(t, TIFFTAG_DNGBACKWARDVERSION, "\1\1\0\0");
    TIFFSetField(t, TIFFTAG_UNIQUECAMERAMODEL, "Panorama Linear RGB");
    TIFFSetField(t, TIFFTAG_COLORMATRIX1, 9, cm);
    TIFFSetField(t, TIFFTAG_CALIBRATIONILLUMINANT1, 21);  // D65
    TIFFSetField(t, TIFFTAG_ASSHOTNEUTRAL, 3, neutral);
    TIFFSetField(t, TIFFTAG_WHITELEVEL, 1, &white);
    std::vector<uint16_t> row(3 * (size_t)W);
    bool ok = true;
    for (int r = 0; r < H && ok; ++r) {
      const uint16_t* p = g_out.ptr<uint16_t>(r);
      for (int k = 0; k < W; ++k) row[3 * k] = p[3 * k + 2], row[3 * k + 1] = p[3 * k + 1], row[3 * k + 2] = p[3 * k];
      ok = TIFFWriteScanline(t, row.data(), r, 0) >= 0;
    }
    TIFFClose(t);
    return;
  }
  bool jpg = suf == "jpg" || suf == "jpeg";
  cv::Mat o = g_out;
  if (jpg || g_kind < 1) g_out.convertTo(o, CV_8U, 1 / 257.0);
  std::vector<int> prm;
  if (jpg) prm = {cv::IMWRITE_JPEG_QUALITY, std::clamp((int)type, 0, 100)};
  try {
    cv::imwrite(path, o, prm);
  } catch (const cv::Exception&) {
  }
}

JF(jintArray, getThumbnail)(JNIEnv* e, jobject) {
  jintArray a = e->NewIntArray((jsize)g_thumb.size());
  if (a && !g_thumb.empty()) e->SetIntArrayRegion(a, 0, (jsize)g_thumb.size(), g_thumb.data());
  return a;
}

JF(jint, getThumbnailWidth)(JNIEnv*, jobject) { return g_thumb.empty() ? 0 : TW; }
JF(jint, getThumbnailHeight)(JNIEnv*, jobject) { return g_thumb.empty() ? 0 : TH; }
JF(jint, getOutputWidth)(JNIEnv*, jobject) { return g_src.cols; }
JF(jint, getOutputHeight)(JNIEnv*, jobject) { return g_src.rows; }

JF(void, dePurpleImageInit)(JNIEnv*, jobject) {
  if (g_src.empty()) return;
  g_dp = g_src.clone();
  cv::Mat mx;
  cv::Mat ch[3];
  cv::split(g_src, ch);
  cv::max(ch[0], ch[1], mx);
  cv::max(mx, ch[2], mx);
  cv::dilate(mx >= CLIP, g_mask, cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(9, 9)));  // within 4 px
}

JF(void, dePurpleImageEach)(JNIEnv*, jobject, jint part, jint parts) {
  int a, b;
  if (g_dp.empty() || g_mask.empty() || !partRows(part, parts, g_dp.rows, a, b)) return;
  for (int r = a; r < b; ++r) {
    const uint8_t* mk = g_mask.ptr<uint8_t>(r);
    uint16_t* p = g_dp.ptr<uint16_t>(r);
    for (int k = 0; k < g_dp.cols; ++k, p += 3) {
      int B = p[0], G = p[1], R = p[2];
      if (mk[k] && R > G && B > G) p[0] = uint16_t(G + (B - G) / 5), p[2] = uint16_t(G + (R - G) / 5);
    }
  }
}

JF(void, dePurpleImagePost)(JNIEnv*, jobject) {
  if (g_dp.empty() || g_dp.size() != g_src.size()) return;
  g_src = g_dp;
  g_dp.release(), g_mask.release();
}
