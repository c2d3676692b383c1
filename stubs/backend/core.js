// Shared in-memory state and helpers of the replacement server (see server.js).
'use strict';
const crypto = require('crypto');

const db = {
  users: new Map(), sessions: new Map(), chats: new Map(), messages: new Map(), uploads: new Map(),
  runtimeUploads: new Map(), links: new Map(), challenges: new Map(), families: new Map(), memberships: new Map(),
  events: new Map(), polls: new Map(), announcements: new Map(), posts: new Map(), comments: new Map(),
  channels: new Map(), statuses: new Map(), statusComments: new Map(), themes: new Map(), reports: new Map(),
  treeRequests: new Map(), calls: new Map(), settings: { heritageImageUrl: null, statusPhotoSeconds: 5, statusTtlHours: 24 },
};
const secret = crypto.randomBytes(32);
const TERMS_VERSION = '1';
const ACCESS_TTL = Number(process.env.STUB_ACCESS_TTL || 900);

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };
const need = (ok, status, message) => { if (!ok) fail(status, message); };

const newId = () => crypto.randomUUID();
const iso = (ms = Date.now()) => new Date(ms).toISOString();
const b64url = (b) => Buffer.from(b).toString('base64url');
const sha = (s) => crypto.createHash('sha256').update(s).digest('hex');
const hashPassword = (password, salt = crypto.randomBytes(16).toString('hex')) =>
  salt + ':' + crypto.scryptSync(String(password), salt, 32).toString('hex');
const checkPassword = (password, stored) => stored && hashPassword(password, stored.split(':')[0]) === stored;

// Access tokens are JWTs (HS256) carrying sub and sid, which the client's installation code reads.
function signAccess(userId, sid) {
  const head = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const body = b64url(JSON.stringify({ sub: userId, sid, jti: crypto.randomBytes(6).toString('base64url'), exp: Math.floor(Date.now() / 1000) + ACCESS_TTL }));
  return `${head}.${body}.${b64url(crypto.createHmac('sha256', secret).update(`${head}.${body}`).digest())}`;
}
function verifyAccess(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3) return null;
  const mac = b64url(crypto.createHmac('sha256', secret).update(`${parts[0]}.${parts[1]}`).digest());
  if (mac !== parts[2]) return null;
  const claims = JSON.parse(Buffer.from(parts[1], 'base64url').toString());
  const session = db.sessions.get(claims.sid);
  const user = db.users.get(claims.sub);
  if (claims.exp * 1000 < Date.now() || !session || session.revoked || !user || !user.isActive) return null;
  return user;
}
function openSession(user, req) {
  const sid = crypto.randomBytes(12).toString('base64url');
  const session = { id: sid, userId: user.id, refreshToken: crypto.randomBytes(32).toString('base64url'),
    userAgent: req ? String(req.headers['user-agent'] || '') : '', ip: req ? req.socket.remoteAddress : '', createdAt: iso() };
  db.sessions.set(sid, session);
  return { user: me(user), accessToken: signAccess(user.id, sid), refreshToken: session.refreshToken };
}

// User shapes: the own profile (UserModel), a public card and a short person reference.
function me(u) {
  const { passwordHash, blocks, isActive, email, emailVerified, lastSeenAt, createdAt, ...rest } = u;
  return rest;
}
function person(u) {
  return u ? { id: u.id, login: u.login, firstName: u.firstName, lastName: u.lastName, middleName: u.middleName,
    maidenName: u.maidenName, avatarUrl: u.avatarUrl } : null;
}
function publicCard(u) {
  const p = (u.settings && u.settings.privacy) || {};
  const card = { ...person(u), secondName: u.secondName, isAdmin: u.isAdmin };
  if (p.showPhone) card.phone = u.phone;
  if (p.showBio) card.bio = u.bio;
  if (p.showBirthDate) { card.birthDate = u.birthDate; card.birthYearOnly = u.birthYearOnly; }
  if (p.showGender) card.gender = u.gender;
  if (p.showMaritalStatus) card.maritalStatus = u.maritalStatus;
  return card;
}
const fullName = (u) => u ? [u.lastName, u.firstName, u.middleName].filter(Boolean).join(' ').trim() || u.login : '';
const userOf = (id) => db.users.get(id) || fail(404, 'user_not_found');
const blocked = (a, b) => !!(db.users.get(a)?.blocks.has(b) || db.users.get(b)?.blocks.has(a));

// Socket pushes go to the rooms "u:<userId>"; io is set by server.js.
const bus = { io: null, online: new Map() };
function push(userIds, event, payload) {
  if (!bus.io) return;
  for (const id of new Set(userIds)) bus.io.to('u:' + id).emit(event, payload);
}
function notify(userId, type, title, body, extra = {}) {
  push([userId], 'notification', { type, title, body, createdAt: iso(), ...extra });
}
const admins = () => [...db.users.values()].filter((u) => u.isAdmin).map((u) => u.id);
const contactsOf = (userId) => {
  const out = new Set();
  for (const c of db.chats.values()) if (c.members.has(userId)) for (const m of c.members.keys()) out.add(m);
  out.delete(userId);
  return [...out];
};
function presenceOf(userId, viewerId) {
  const u = userOf(userId);
  const hidden = !!(u.settings && u.settings.privacy && u.settings.privacy.hideLastSeen);
  const block = viewerId ? blocked(userId, viewerId) : false;
  const online = (bus.online.get(userId) || 0) > 0 && u.active !== false;
  return { userId, online: online && !hidden && !block, lastSeenAt: hidden || block ? null : u.lastSeenAt, hidden: hidden || block, gender: u.gender };
}
function pushPresence(userId) {
  for (const id of contactsOf(userId)) push([id], 'presence:update', presenceOf(userId, id));
}

// Pages keyed by an ISO time cursor: newest first, items strictly older than `before`.
function pageBefore(items, before, limit, at = (x) => x.createdAt) {
  const sorted = items.filter((x) => !before || Date.parse(at(x)) < Date.parse(before)).sort((a, b) => (at(a) < at(b) ? 1 : -1));
  const page = sorted.slice(0, limit);
  return { page, next: sorted.length > limit ? at(page[page.length - 1]) : null };
}
const str = (v, max = 10000) => (typeof v === 'string' ? v.trim().slice(0, max) : undefined);

module.exports = {
  db, HttpError, fail, need, newId, iso, sha, hashPassword, checkPassword, signAccess, verifyAccess, openSession,
  me, person, publicCard, fullName, userOf, blocked, bus, push, notify, admins, contactsOf, presenceOf, pushPresence,
  pageBefore, str, TERMS_VERSION,
};
