// Accounts of the replacement server (see server.js): sign-up and log-in, tokens, device link,
// e-mail recovery, profile and settings, blocks, safety reports, admin, themes, app version, runtime.
'use strict';
const crypto = require('crypto');
const QRCode = require('qrcode');
const fs = require('fs');
const path = require('path');
const { route, storeFile, UPLOADS } = require('./server');
const {
  db, fail, need, newId, iso, hashPassword, checkPassword, openSession, signAccess, me, person, publicCard, fullName,
  userOf, push, admins, contactsOf, presenceOf, pushPresence, str, TERMS_VERSION,
} = require('./core');

// The client's own phone rule: separators dropped, a leading 8 becomes +7.
const phoneKey = (raw) => {
  const t = String(raw || '').trim();
  const s = t.replace(/[\s\-().\u2010-\u2015]/g, '');
  return s ? (t.startsWith('8') ? '+7' + s.slice(1) : s) : null;
};
const byIdentifier = (identifier) => {
  const id = String(identifier || '').trim().replace(/^@/, '').toLowerCase();
  const phone = phoneKey(identifier);
  return [...db.users.values()].find((u) => (u.login && u.login.toLowerCase() === id) || (phone && u.phone === phone));
};
const PROFILE = ['firstName', 'lastName', 'middleName', 'secondName', 'maidenName', 'bio', 'birthDate', 'birthYearOnly', 'gender', 'maritalStatus'];

route('POST', 'auth/register', ({ body, req }) => {
  const phone = phoneKey(body.phone);
  need(phone && str(body.firstName) && String(body.password || '').length >= 6, 400, 'Заполните телефон, имя и пароль (не короче 6 символов)');
  need(!byIdentifier(phone), 409, 'Этот телефон уже зарегистрирован');
  const login = str(body.login, 64) || '';
  need(!login || !byIdentifier(login), 409, 'Этот логин уже занят');
  const first = db.users.size === 0;
  const user = { id: newId(), login, phone, firstName: str(body.firstName, 80), lastName: str(body.lastName, 80) || '',
    middleName: null, secondName: str(body.secondName, 80) || null, maidenName: str(body.maidenName, 80) || null,
    avatarUrl: null, bio: null, birthDate: str(body.birthDate, 32) || null, birthYearOnly: body.birthYearOnly === true,
    gender: str(body.gender, 32) || 'unspecified', maritalStatus: 'unspecified', isAdmin: first, isActive: true,
    themeId: null, settings: {}, termsAcceptedVersion: body.acceptTerms === true ? TERMS_VERSION : null,
    passwordHash: hashPassword(body.password), blocks: new Set(), createdAt: iso(), lastSeenAt: null };
  db.users.set(user.id, user);
  if (first) require('./chats').adminsChat().members.set(user.id, require('./chats').member('owner'));
  return openSession(user, req);
}, true);

route('POST', 'auth/login', ({ body, req }) => {
  const user = byIdentifier(body.identifier);
  need(user && checkPassword(body.password, user.passwordHash), 401, 'Неверный логин или пароль');
  need(user.isActive, 403, 'Аккаунт заблокирован');
  return openSession(user, req);
}, true);

// Refresh rotates the pair of one session; an unknown or revoked refresh token is refused.
route('POST', 'auth/refresh', ({ body }) => {
  const session = [...db.sessions.values()].find((s) => !s.revoked && s.refreshToken === body.refreshToken);
  need(session && db.users.get(session.userId)?.isActive, 401, 'invalid_refresh_token');
  session.refreshToken = crypto.randomBytes(32).toString('base64url');
  return { accessToken: signAccess(session.userId, session.id), refreshToken: session.refreshToken };
}, true);

route('POST', 'auth/logout', ({ body }) => {
  for (const s of db.sessions.values()) if (s.refreshToken === body.refreshToken) s.revoked = true;
}, true);

// Device link: the new device shows the QR (a PNG data URL of heon://link/<id>) and waits; a
// logged-in client confirms.
route('POST', 'auth/link/start', async () => {
  const link = { id: crypto.randomBytes(16).toString('base64url'), status: 'pending', expiresAt: Date.now() + 120_000, waiters: [] };
  db.links.set(link.id, link);
  const qr = await QRCode.toDataURL('heon://link/' + link.id);
  return { linkId: link.id, qr, expiresAt: iso(link.expiresAt) };
}, true);

const linkState = (link) => {
  if (link.status === 'ok') return { status: 'ok', ...link.result };
  return { status: Date.now() > link.expiresAt ? 'expired' : 'pending' };
};
route('GET', 'auth/link/:id/wait', ({ params }) => {
  const link = db.links.get(params.id);
  if (!link) return { status: 'expired' };
  if (link.status === 'ok' || Date.now() > link.expiresAt) return linkState(link);
  return new Promise((resolve) => {
    const done = () => { clearTimeout(timer); resolve(linkState(link)); };
    const timer = setTimeout(() => { link.waiters = link.waiters.filter((w) => w !== done); done(); }, 15_000);
    link.waiters.push(done);
  });
}, true);

route('POST', 'auth/link/:id/confirm', ({ params, user, req }) => {
  const link = db.links.get(params.id);
  need(link && link.status === 'pending' && Date.now() <= link.expiresAt, 404, 'link_expired');
  link.status = 'ok';
  link.result = openSession(user, req);
  link.waiters.splice(0).forEach((w) => w());
  return { ok: true };
});

// E-mail recovery: the code is written to this server's log instead of being mailed.
function challenge(user, kind, email) {
  const c = { id: newId(), userId: user ? user.id : null, kind, email, code: String(crypto.randomInt(100000, 1000000)),
    expiresAt: Date.now() + 600_000, tries: 0 };
  db.challenges.set(c.id, c);
  if (user) console.log(`[recovery] code ${c.code} for ${email || user.email} (${kind}, user ${user.login || user.phone})`);
  return { challengeId: c.id, expiresIn: 600, resendAfter: 60, message: 'Код отправлен на почту' };
}
function redeem(body, kind) {
  const c = db.challenges.get(body.challengeId);
  need(c && c.kind === kind && c.userId && Date.now() < c.expiresAt && c.tries < 5, 400, 'Код устарел, запросите новый');
  c.tries++;
  need(c.code === String(body.code || '').trim(), 400, 'Неверный код');
  db.challenges.delete(c.id);
  return c;
}
route('GET', 'auth/recovery/capabilities', () => ({ emailRecovery: true }), true);
route('GET', 'auth/recovery/email', ({ user }) => ({ email: user.email || null, verified: !!user.emailVerified }));
route('POST', 'auth/recovery/email/request', ({ user, body }) => {
  need(checkPassword(body.currentPassword, user.passwordHash), 400, 'Неверный пароль');
  const email = str(body.email, 254);
  need(email && /^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email), 400, 'Неверный адрес почты');
  return challenge(user, 'email', email);
});
route('POST', 'auth/recovery/email/confirm', ({ user, body }) => {
  const c = redeem(body, 'email');
  need(c.userId === user.id, 400, 'Неверный код');
  user.email = c.email;
  user.emailVerified = true;
  return { ok: true, email: c.email };
});
route('POST', 'auth/recovery/password/request', ({ body }) => {
  const user = byIdentifier(body.identifier);
  return challenge(user && user.emailVerified ? user : null, 'password');
}, true);
route('POST', 'auth/recovery/password/confirm', ({ body }) => {
  need(String(body.newPassword || '').length >= 6, 400, 'Пароль не короче 6 символов');
  const user = userOf(redeem(body, 'password').userId);
  user.passwordHash = hashPassword(body.newPassword);
  for (const s of db.sessions.values()) if (s.userId === user.id) s.revoked = true;
  return { ok: true };
}, true);

// Profile.
const changed = (user) => { push([user.id, ...contactsOf(user.id)], 'user:updated', { userId: user.id }); return me(user); };
route('GET', 'users/me', ({ user }) => me(user));
route('PATCH', 'users/me', ({ user, body }) => {
  for (const k of PROFILE) if (k in body) user[k] = typeof body[k] === 'string' ? body[k].trim() || null : body[k];
  if (!user.firstName) user.firstName = '';
  return changed(user);
});
route('PATCH', 'users/me/settings', ({ user, body }) => {
  need(body.settings && typeof body.settings === 'object', 400, 'settings_required');
  user.settings = body.settings;
  pushPresence(user.id);
  return changed(user);
});
route('POST', 'users/me/password', ({ user, body }) => {
  need(checkPassword(body.currentPassword, user.passwordHash), 400, 'Неверный текущий пароль');
  need(String(body.newPassword || '').length >= 6, 400, 'Пароль не короче 6 символов');
  user.passwordHash = hashPassword(body.newPassword);
});
route('POST', 'users/me/login', ({ user, body }) => {
  const login = str(body.login, 64);
  need(login && /^[A-Za-z0-9_.]{3,64}$/.test(login), 400, 'Логин: латиница, цифры, точка и подчёркивание, от 3 символов');
  const other = byIdentifier(login);
  need(!other || other.id === user.id, 409, 'Этот логин уже занят');
  user.login = login;
  return changed(user);
});
route('POST', 'users/me/avatar', ({ user, body }) => {
  user.avatarUrl = storeFile(body.files[0]).url;
  return changed(user);
});
route('GET', 'users/me/sessions', ({ user, req }) =>
  [...db.sessions.values()].filter((s) => s.userId === user.id && !s.revoked)
    .map((s) => ({ id: s.id, userAgent: s.userAgent, ip: s.ip, createdAt: s.createdAt })));
route('DELETE', 'users/me/sessions', ({ user, req }) => {
  const sid = JSON.parse(Buffer.from(req.headers.authorization.split('.')[1], 'base64url')).sid;
  for (const s of db.sessions.values()) if (s.userId === user.id && s.id !== sid) s.revoked = true;
});
route('POST', 'users/match-contacts', ({ user, body }) => {
  const phones = new Set((body.phones || []).map(phoneKey).filter(Boolean));
  return [...db.users.values()].filter((u) => u.id !== user.id && u.isActive && phones.has(u.phone))
    .map((u) => ({ ...person(u), phone: u.phone }));
});
route('GET', 'users/me/contact-aliases', () => ({ schemaVersion: 1, revision: '0', entries: [] }));
route('GET', 'users/me/blocks', ({ user }) => [...user.blocks].map((id) => db.users.get(id)).filter(Boolean)
  .map((u) => ({ userId: u.id, name: fullName(u), avatarUrl: u.avatarUrl })));
route('POST', 'users/me/accept-terms', ({ user, body }) => {
  need(body.version === TERMS_VERSION, 400, 'unknown_terms_version');
  user.termsAcceptedVersion = body.version;
  return me(user);
});
route('DELETE', 'users/me', ({ user, body }) => {
  need(body.confirm === 'УДАЛИТЬ', 400, 'Подтвердите удаление словом УДАЛИТЬ');
  user.isActive = false;
  Object.assign(user, { firstName: 'Удалённый аккаунт', lastName: null, middleName: null, maidenName: null, secondName: null });
  for (const s of db.sessions.values()) if (s.userId === user.id) s.revoked = true;
  changed(user);
});
route('GET', 'users/search', ({ user, query }) => {
  const q = String(query.q || '').trim().replace(/^@/, '').toLowerCase();
  return [...db.users.values()].filter((u) => u.id !== user.id && u.isActive && !user.blocks.has(u.id) &&
    // Each word of the query ("Фамилия Имя") has to match one of the fields.
    q.split(/\s+/).every((w) => [u.login, u.firstName, u.lastName, u.middleName, u.phone].some((v) => v && v.toLowerCase().includes(w))))
    .slice(0, 50).map(person);
});
route('GET', 'users/:id', ({ params }) => publicCard(userOf(params.id)));
route('GET', 'users/:id/presence', ({ user, params }) => presenceOf(params.id, user.id));
function setBlock(user, id, on) {
  userOf(id);
  need(id !== user.id, 400, 'Нельзя заблокировать себя');
  on ? user.blocks.add(id) : user.blocks.delete(id);
  push([user.id], 'user:block-updated', { userId: id, blocked: on, byMe: true });
  push([id], 'user:block-updated', { userId: user.id, blocked: on, byMe: false });
  pushPresence(user.id);
  return { ok: true, userId: id, blocked: on };
}
route('POST', 'users/:id/block', ({ user, params }) => setBlock(user, params.id, true));
route('DELETE', 'users/:id/block', ({ user, params }) => setBlock(user, params.id, false));

// Safety reports and admin.
const admin = (user) => need(user.isAdmin, 403, 'Только для администраторов');
route('GET', 'legal/meta', () => ({ termsVersion: TERMS_VERSION }), true);
route('POST', 'reports', ({ user, body }) => {
  need(['message', 'status', 'post', 'comment', 'user'].includes(body.targetType) && str(body.targetId), 400, 'invalid_report');
  const r = { id: newId(), targetType: body.targetType, targetId: body.targetId, reason: str(body.reason, 32) || 'other',
    comment: str(body.comment, 500) || null, reporterId: user.id, status: 'open', createdAt: iso() };
  db.reports.set(r.id, r);
  push(admins(), 'report:new', { id: r.id });
  return { ok: true, id: r.id };
});
function reportTarget(r) {
  const t = { message: db.messages, post: db.posts, comment: db.comments, status: db.statuses, user: db.users }[r.targetType].get(r.targetId);
  if (!t) return {};
  if (r.targetType === 'user') return { target: person(t) };
  const author = db.users.get(t.senderId || t.authorId);
  return { preview: t.text || t.caption || null, targetAuthor: person(author) };
}
route('GET', 'admin/reports', ({ user, query }) => {
  admin(user);
  return [...db.reports.values()].filter((r) => r.status === (query.status || 'open'))
    .map((r) => ({ ...r, reporter: person(db.users.get(r.reporterId)), ...reportTarget(r) }));
});
route('POST', 'admin/reports/:id/resolve', ({ user, params, body }) => {
  admin(user);
  const r = db.reports.get(params.id) || fail(404, 'report_not_found');
  need(['dismiss', 'delete_content', 'ban_user'].includes(body.action), 400, 'invalid_action');
  if (body.action === 'delete_content') require('./social').removeContent(r.targetType, r.targetId);
  if (body.action === 'ban_user') {
    const t = r.targetType === 'user' ? db.users.get(r.targetId) : db.users.get(reportTarget(r).targetAuthor?.id);
    if (t) { t.isActive = false; for (const s of db.sessions.values()) if (s.userId === t.id) s.revoked = true; }
  }
  r.status = 'resolved';
  r.action = body.action;
});
route('GET', 'admin/stats', ({ user }) => {
  admin(user);
  return { users: db.users.size, families: db.families.size, posts: db.posts.size, events: db.events.size,
    chats: db.chats.size, messages: db.messages.size };
});
route('GET', 'admin/users', ({ user, query }) => {
  admin(user);
  const q = String(query.q || '').toLowerCase();
  return [...db.users.values()].filter((u) => !q || [u.login, u.firstName, u.lastName, u.phone].some((v) => v && v.toLowerCase().includes(q)))
    .map((u) => ({ ...person(u), isAdmin: u.isAdmin, isActive: u.isActive }));
});
route('POST', 'admin/users/:id/admin', ({ user, params, body }) => {
  admin(user);
  const u = userOf(params.id);
  u.isAdmin = body.isAdmin === true;
  const chat = require('./chats').adminsChat();
  u.isAdmin ? chat.members.set(u.id, require('./chats').member('member')) : chat.members.delete(u.id);
  changed(u);
});
route('POST', 'admin/users/:id/active', ({ user, params, body }) => {
  admin(user);
  const u = userOf(params.id);
  need(u.id !== user.id, 400, 'Нельзя заблокировать себя');
  u.isActive = body.isActive === true;
  if (!u.isActive) for (const s of db.sessions.values()) if (s.userId === u.id) s.revoked = true;
});

// Public settings; admins change them and every client hears settings:updated.
const settingsChanged = (patch) => { Object.assign(db.settings, patch); push([...db.users.keys()], 'settings:updated', patch); };
route('GET', 'settings/public', () => db.settings, true);
route('POST', 'settings/heritage', ({ user, body }) => {
  admin(user);
  const item = storeFile(body.files[0]);
  settingsChanged({ heritageImageUrl: item.url });
  return { url: item.url };
});
route('POST', 'settings/status-ttl-hours', ({ user, body }) => {
  admin(user);
  const hours = Math.trunc(Number(body.hours));
  need(hours >= 1 && hours <= 168, 400, 'hours 1..168');
  settingsChanged({ statusTtlHours: hours });
  return { hours };
});
route('POST', 'settings/status-photo-seconds', ({ user, body }) => {
  admin(user);
  const seconds = Math.trunc(Number(body.seconds));
  need(seconds >= 1 && seconds <= 60, 400, 'seconds 1..60');
  settingsChanged({ statusPhotoSeconds: seconds });
  return { seconds };
});

// Themes: admins keep the catalogue, each user applies one (users/me themeId).
const everyone = () => [...db.users.keys()];
route('GET', 'themes', () => [...db.themes.values()]);
route('POST', 'themes', ({ user, body }) => {
  admin(user);
  const t = { id: newId(), name: str(body.name, 80) || 'Тема', isDefault: false, isPreset: false, palette: body.palette || {} };
  db.themes.set(t.id, t);
  push(everyone(), 'theme:created', t);
  if (body.isDefault === true) setDefault(t.id);
  return t;
});
route('PUT', 'themes/:id', ({ user, params, body }) => {
  admin(user);
  const t = db.themes.get(params.id) || fail(404, 'theme_not_found');
  if (body.name !== undefined) t.name = str(body.name, 80) || t.name;
  if (body.palette && typeof body.palette === 'object') t.palette = body.palette;
  push(everyone(), 'theme:updated', t);
  return t;
});
route('DELETE', 'themes/:id', ({ user, params }) => {
  admin(user);
  need(db.themes.delete(params.id), 404, 'theme_not_found');
  for (const u of db.users.values()) if (u.themeId === params.id) u.themeId = null;
  push(everyone(), 'theme:deleted', { id: params.id });
});
function setDefault(id) {
  for (const t of db.themes.values()) t.isDefault = t.id === id;
  push(everyone(), 'theme:default', { id });
}
route('POST', 'themes/:id/default', ({ user, params }) => {
  admin(user);
  need(db.themes.has(params.id), 404, 'theme_not_found');
  setDefault(params.id);
});
route('POST', 'themes/apply/:id', ({ user, params }) => {
  need(db.themes.has(params.id), 404, 'theme_not_found');
  user.themeId = params.id;
  return me(user);
});

// Updater: no newer build unless STUB_UPDATE_FILE and STUB_UPDATE_CODE are given at start.
let update = null;
if (process.env.STUB_UPDATE_FILE && process.env.STUB_UPDATE_CODE) {
  fs.mkdirSync(UPLOADS, { recursive: true });
  const name = 'update-' + path.basename(process.env.STUB_UPDATE_FILE).replace(/[^A-Za-z0-9._-]/g, '_');
  fs.copyFileSync(process.env.STUB_UPDATE_FILE, path.join(UPLOADS, name));
  db.uploads.set(name, { mime: 'application/x-msi' });
  update = { versionCode: Number(process.env.STUB_UPDATE_CODE), versionName: process.env.STUB_UPDATE_NAME || process.env.STUB_UPDATE_CODE,
    url: '/uploads/' + name, notes: '', mandatory: false };
}
route('GET', 'app/version', ({ query }) => ({ platform: query.platform || 'windows', ...(update || { versionCode: 281, versionName: '1.12.0', notes: '', mandatory: false }) }), true);
route('POST', 'app/client-version', ({ user, body }) => { if (user) user.clientVersion = body; }, true);
route('POST', 'app/installation-metadata', ({ user, body }) => {
  need(body.schemaVersion === 1 && Number.isSafeInteger(body.reportSequence), 400, 'invalid_report');
  const last = user.installations?.[body.installationId];
  need(last === undefined || body.reportSequence > last, 409, 'stale_sequence');
  user.installations = { ...user.installations, [body.installationId]: body.reportSequence };
  const at = Date.now();
  return { ok: true, schemaVersion: 1, acceptedSequence: body.reportSequence, metadataReportedAt: iso(at), freshUntil: iso(at + 86_400_000) };
});
route('GET', 'runtime/features', () => ({ schema: 1, flags: { resumable_upload_v1: true } }));
route('POST', 'runtime/diagnostics', ({ user, body }) => {
  const n = Array.isArray(body.samples) ? body.samples.length : 0;
  console.log(`[diagnostics] ${user.id}: ${n} samples`);
  return { ok: true, accepted: n };
});
