// Stand-in backend for the desktop messenger client: a small replacement server written for this client
// from its own Retrofit interfaces, JSON parsers and socket.io listeners, not the real service.
// All state is in memory and is lost on exit. One HTTPS origin serves REST under /api/, files under
// /uploads/ and socket.io under /socket.io/ for every placeholder host the client names. At start-up
// it makes a self-signed certificate for those hosts, a hosts file mapping them to this machine and
// a Java trust store holding the certificate, and prints the JVM settings that point the client here.
// Settings: STUB_PORT (443), STUB_DATA (./run), STUB_HOST_IP (127.0.0.1), STUB_TRUST_PASSWORD
// (changeit), STUB_ACCESS_TTL (seconds), STUB_UPDATE_FILE + STUB_UPDATE_CODE [+ STUB_UPDATE_NAME]
// to offer a newer build to the updater.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const { execFileSync } = require('child_process');
const Busboy = require('busboy');
const { Server } = require('socket.io');
const core = require('./core');
const { db, HttpError, verifyAccess, newId, need } = core;

const PORT = Number(process.env.STUB_PORT || 443);
const DATA = path.resolve(process.env.STUB_DATA || path.join(__dirname, 'run'));
const HOSTS = ['service.example', 'app-backend.example', 'app-host.example', 'chat.example', 'api.example',
  'media.example', 'media-one.example', 'stories.example', 'app.example', 'heon.example'];
const UPLOADS = path.join(DATA, 'uploads');

function prepareTls() {
  fs.mkdirSync(UPLOADS, { recursive: true });
  const key = path.join(DATA, 'key.pem'), cert = path.join(DATA, 'cert.pem'), store = path.join(DATA, 'truststore.jks');
  const password = process.env.STUB_TRUST_PASSWORD || 'changeit';
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert, '-days', '825',
    '-subj', '/CN=' + HOSTS[0], '-addext', 'subjectAltName=' + HOSTS.map((h) => 'DNS:' + h).join(',')], { stdio: 'ignore' });
  fs.rmSync(store, { force: true });
  execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'heon-stub', '-file', cert, '-keystore', store,
    '-storetype', 'JKS', '-storepass', password], { stdio: 'ignore' });
  const hosts = path.join(DATA, 'hosts');
  fs.writeFileSync(hosts, `${process.env.STUB_HOST_IP || '127.0.0.1'} ${HOSTS.join(' ')}\n127.0.0.1 localhost\n`);
  console.log(`JVM settings: -Djdk.net.hosts.file=${hosts} -Djavax.net.ssl.trustStore=${store} -Djavax.net.ssl.trustStorePassword=${password}`);
  return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

// Routes are paths below /api/; ":name" matches one segment.
const routes = [];
function route(method, pattern, handler, open = false) {
  const keys = [];
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '$');
  routes.push({ method, re, keys, handler, open });
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const type = req.headers['content-type'] || '';
    if (type.startsWith('multipart/')) {
      const out = { fields: {}, files: [] };
      const bb = Busboy({ headers: req.headers, limits: { fileSize: 64 << 20 } });
      bb.on('file', (field, stream, info) => {
        const chunks = [];
        stream.on('data', (c) => chunks.push(c));
        stream.on('end', () => out.files.push({ field, name: info.filename, mime: info.mimeType, data: Buffer.concat(chunks) }));
      });
      bb.on('field', (k, v) => { out.fields[k] = v; });
      bb.on('close', () => resolve(out));
      bb.on('error', reject);
      req.pipe(bb);
      return;
    }
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const raw = Buffer.concat(chunks).toString();
      try { resolve(raw ? JSON.parse(raw) : {}); } catch (e) { reject(new HttpError(400, 'invalid_json')); }
    });
    req.on('error', reject);
  });
}

// Stores an uploaded file under /uploads/ and returns the descriptor the client's upload parsers read:
// an absolute URL on the media host that the client's media caches trust, or for stories the bare
// /uploads/ path that the client's story parser requires.
function storeFile(file, purpose = 'chat') {
  need(file && file.data.length > 0, 400, 'file_required');
  const ext = path.extname(file.name || '').toLowerCase().replace(/[^.a-z0-9]/g, '').slice(0, 8);
  const name = newId() + ext;
  fs.writeFileSync(path.join(UPLOADS, name), file.data);
  const mime = file.mime && file.mime !== 'application/octet-stream' ? file.mime : mimeOf(ext);
  const item = { url: (purpose === 'statuses' ? '' : 'https://media.example') + '/uploads/' + name, name: file.name || name, size: file.data.length, mime, purpose };
  db.uploads.set(name, item);
  return item;
}
const MIMES = { '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png', '.webp': 'image/webp', '.gif': 'image/gif',
  '.mp4': 'video/mp4', '.m4a': 'audio/mp4', '.mp3': 'audio/mpeg', '.ogg': 'audio/ogg', '.wav': 'audio/wav',
  '.pdf': 'application/pdf', '.txt': 'text/plain', '.msi': 'application/x-msi' };
const mimeOf = (ext) => MIMES[ext] || 'application/octet-stream';

// Serves a file with its content type, a length and byte ranges (media players, update download).
function sendFile(req, res, file, mime, extra = {}) {
  if (!fs.existsSync(file)) { res.writeHead(404).end(); return; }
  const size = fs.statSync(file).size;
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = size - 1, status = 200;
  const headers = { 'Content-Type': mime, 'Accept-Ranges': 'bytes', ...extra };
  if (range && (range[1] || range[2])) {
    start = range[1] ? Number(range[1]) : Math.max(0, size - Number(range[2]));
    end = range[1] && range[2] ? Math.min(Number(range[2]), size - 1) : size - 1;
    if (start >= size || start > end) { res.writeHead(416, { 'Content-Range': `bytes */${size}` }).end(); return; }
    status = 206;
    headers['Content-Range'] = `bytes ${start}-${end}/${size}`;
  }
  headers['Content-Length'] = end - start + 1;
  res.writeHead(status, headers);
  if (req.method === 'HEAD') { res.end(); return; }
  fs.createReadStream(file, { start, end }).pipe(res);
}

async function handle(req, res) {
  const url = new URL(req.url, 'https://localhost');
  const json = (status, value) => {
    const body = JSON.stringify(value === undefined ? { ok: true } : value);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) }).end(body);
  };
  try {
    if (url.pathname.startsWith('/uploads/')) {
      const name = decodeURIComponent(url.pathname.slice('/uploads/'.length));
      need(/^[A-Za-z0-9._-]+$/.test(name), 404, 'not_found');
      return sendFile(req, res, path.join(UPLOADS, name), db.uploads.get(name)?.mime || mimeOf(path.extname(name)));
    }
    need(url.pathname.startsWith('/api/'), 404, 'not_found');
    const rel = url.pathname.slice(5).replace(/\/$/, '');
    const method = req.method === 'HEAD' ? 'GET' : req.method;
    let params = null;
    const hit = routes.find((r) => r.method === method && (params = r.re.exec(rel)));
    need(hit, 404, 'Cannot ' + req.method + ' /api/' + rel);
    const bearer = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const user = bearer ? verifyAccess(bearer[1]) : null;
    need(user || hit.open, 401, 'Unauthorized');
    const ctx = { req, res, user, query: Object.fromEntries(url.searchParams), body: {}, params: {} };
    hit.keys.forEach((k, i) => { ctx.params[k] = decodeURIComponent(params[i + 1]); });
    if (req.method !== 'GET' && req.method !== 'HEAD') ctx.body = await readBody(req);
    const value = await hit.handler(ctx);
    if (!res.headersSent) json(200, value);
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    const status = e instanceof HttpError ? e.status : 500;
    if (!res.headersSent) json(status, { statusCode: status, message: e.message });
  }
}

module.exports = { route, storeFile, sendFile, UPLOADS, DATA };

if (require.main === module) {
  const server = https.createServer(prepareTls(), (req, res) => { handle(req, res); });
  // Idle connections outlive the client's OkHttp pool (5 minutes), so the client never reuses one closed here.
  server.keepAliveTimeout = 6 * 60_000;
  const io = new Server(server, { path: '/socket.io', maxHttpBufferSize: 2e6 });
  core.bus.io = io;
  require('./accounts');
  require('./chats');
  require('./social');
  require('./realtime').attach(io);
  server.listen(PORT, () => console.log(`Stub listening on https://*:${PORT}`));
}
