// Families and shared content of the replacement server (see server.js): families and join
// requests, the formal tree and its change requests, events, polls, announcements, their
// moderation and unread counters, the feed with comments and reactions, channels with posts and
// bots, stories.
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { route, storeFile, sendFile, UPLOADS } = require('./server');
const { db, fail, need, newId, iso, person, fullName, userOf, push, notify, admins, contactsOf, pageBefore, str } = require('./core');

// Families: a family waits for an admin; people join through requests that moderators decide.
const membershipOf = (familyId, userId) => [...db.memberships.values()].find((m) => m.familyId === familyId && m.userId === userId);
const familyMembers = (familyId) => [...db.memberships.values()].filter((m) => m.familyId === familyId && m.status === 'approved').map((m) => m.userId);
const isModerator = (familyId, userId) => membershipOf(familyId, userId)?.role === 'moderator' && membershipOf(familyId, userId)?.status === 'approved';
const moderators = (familyId) => [...new Set([...familyMembers(familyId).filter((id) => isModerator(familyId, id)), ...admins()])];
const family = (id) => db.families.get(id) || fail(404, 'family_not_found');
const familyJson = (f) => ({ id: f.id, name: f.name, slug: f.slug, description: f.description, avatarUrl: f.avatarUrl, status: f.status,
  createdAt: f.createdAt, _count: { memberships: familyMembers(f.id).length, persons: f.persons.size } });
const canModerate = (user, familyId) => user.isAdmin || (familyId ? isModerator(familyId, user.id) : false);
const needMember = (user, familyId) => need(user.isAdmin || familyMembers(familyId).includes(user.id), 403, 'Только для членов семьи');
const familyUpdated = (f) => push(familyMembers(f.id), 'family:updated', { familyId: f.id });

route('GET', 'families/mine', ({ user }) => [...db.memberships.values()].filter((m) => m.userId === user.id)
  .map((m) => ({ id: m.id, role: m.role, status: m.status, family: familyJson(db.families.get(m.familyId)) })));
route('GET', 'families/search', ({ query }) => {
  const q = String(query.q || '').trim().toLowerCase();
  return [...db.families.values()].filter((f) => f.status === 'approved' && (!q || `${f.name} ${f.slug}`.toLowerCase().includes(q))).map(familyJson);
});
route('GET', 'families/pending', ({ user }) => {
  need(user.isAdmin, 403, 'Только для администраторов');
  return [...db.families.values()].filter((f) => f.status === 'pending').map((f) => ({ ...familyJson(f), createdBy: person(db.users.get(f.createdById)) }));
});
route('GET', 'families/:id', ({ user, params }) => {
  const f = family(params.id);
  const m = membershipOf(f.id, user.id);
  return { ...familyJson(f), myMembership: m ? { id: m.id, role: m.role, status: m.status } : null };
});
route('POST', 'families', ({ user, body }) => {
  const name = str(body.name, 120);
  need(name, 400, 'Укажите фамилию');
  const slug = name.toLowerCase().replace(/[^a-zа-яё0-9]+/gi, '-').replace(/^-|-$/g, '') + '-' + crypto.randomBytes(2).toString('hex');
  const f = { id: newId(), name, slug, description: str(body.description, 2000) || null, avatarUrl: null, status: 'pending',
    createdById: user.id, createdAt: iso(), persons: new Map(), relations: [] };
  db.families.set(f.id, f);
  const m = { id: newId(), familyId: f.id, userId: user.id, role: 'moderator', status: 'approved', message: null, createdAt: iso() };
  db.memberships.set(m.id, m);
  if (user.isAdmin) decideFamily(f, true); else push(admins(), 'moderation:request', { kind: 'family', familyId: f.id });
  return familyJson(f);
});
route('POST', 'families/:id/avatar', ({ user, params, body }) => {
  const f = family(params.id);
  need(canModerate(user, f.id), 403, 'Менять герб могут модераторы');
  f.avatarUrl = storeFile(body.files[0]).url;
  familyUpdated(f);
});
route('POST', 'families/:id/join', ({ user, params, body }) => {
  const f = family(params.id);
  need(f.status === 'approved', 409, 'Семья ещё не одобрена');
  let m = membershipOf(f.id, user.id);
  need(!m || m.status === 'rejected', 409, 'Заявка уже подана');
  if (!m) { m = { id: newId(), familyId: f.id, userId: user.id, role: 'user' }; db.memberships.set(m.id, m); }
  Object.assign(m, { status: 'pending', message: str(body.message, 1000) || null, createdAt: iso() });
  push(moderators(f.id), 'family:request', { familyId: f.id, membershipId: m.id });
  push(moderators(f.id), 'membership:request', { familyId: f.id, membershipId: m.id });
  for (const id of moderators(f.id)) notify(id, 'family_request', f.name, `${fullName(user)} просит вступить в семью`, { familyId: f.id });
});
route('GET', 'families/:id/requests', ({ user, params }) => {
  need(canModerate(user, params.id), 403, 'Только для модераторов');
  return [...db.memberships.values()].filter((m) => m.familyId === params.id && m.status === 'pending')
    .map((m) => ({ id: m.id, status: m.status, message: m.message, user: person(db.users.get(m.userId)), createdAt: m.createdAt }));
});
function decideMembership(user, mid, approve) {
  const m = db.memberships.get(mid) || fail(404, 'membership_not_found');
  need(canModerate(user, m.familyId), 403, 'Только для модераторов');
  need(m.status === 'pending', 409, 'Заявка уже рассмотрена');
  m.status = approve ? 'approved' : 'rejected';
  const f = db.families.get(m.familyId);
  const chats = require('./chats');
  if (approve) for (const chat of [f.chatId, f.announcementsChatId].map((id) => db.chats.get(id)).filter(Boolean)) {
    chat.members.set(m.userId, chats.member());
    chats.chatChanged(chat);
  }
  push([m.userId], 'family:decision', { familyId: f.id, membershipId: m.id, status: m.status });
  push(moderators(f.id), 'membership:decided', { familyId: f.id, membershipId: m.id, status: m.status });
  notify(m.userId, 'membership', f.name, approve ? 'Заявка в семью одобрена' : 'Заявка в семью отклонена', { familyId: f.id });
  familyUpdated(f);
}
route('POST', 'families/memberships/:mid/approve', ({ user, params }) => decideMembership(user, params.mid, true));
route('POST', 'families/memberships/:mid/reject', ({ user, params }) => decideMembership(user, params.mid, false));
// An approved family gets its family chat and its announcements chat (where members propose
// announcements) with every approved member.
function decideFamily(f, approve) {
  f.status = approve ? 'approved' : 'rejected';
  if (approve && !f.chatId) {
    const chats = require('./chats');
    const members = familyMembers(f.id).map((id) => [id, isModerator(f.id, id) ? 'admin' : 'member']);
    f.chatId = chats.newChat('family', { title: f.name, familyId: f.id }, members).id;
    f.announcementsChatId = chats.newChat('group', { title: 'Объявления', familyId: f.id, systemKey: 'announcements' }, members).id;
    for (const id of [f.chatId, f.announcementsChatId]) chats.chatChanged(db.chats.get(id));
  }
  push([f.createdById], 'family:decision', { familyId: f.id, status: f.status });
  push(admins(), 'moderation:request', { kind: 'family', familyId: f.id, status: f.status });
  familyUpdated(f);
}
route('POST', 'families/:id/approve-family', ({ user, params }) => {
  need(user.isAdmin, 403, 'Только для администраторов');
  decideFamily(family(params.id), true);
});
route('POST', 'families/:id/reject-family', ({ user, params }) => {
  need(user.isAdmin, 403, 'Только для администраторов');
  decideFamily(family(params.id), false);
});

// The formal tree changes only through requests that moderators approve.
const PERSON = ['firstName', 'lastName', 'middleName', 'maidenName', 'gender', 'bio', 'birthDate', 'birthYearOnly', 'deathDate', 'avatarUrl', 'userId'];
const pick = (o, keys) => Object.fromEntries(keys.filter((k) => o[k] !== undefined).map((k) => [k, o[k]]));
const requestJson = (r) => ({ id: r.id, kind: r.kind, status: r.status, payload: r.payload, note: r.note, familyId: r.familyId,
  author: person(db.users.get(r.authorId)), createdAt: r.createdAt });
route('GET', 'families/:id/tree', ({ user, params }) => {
  const f = family(params.id);
  needMember(user, f.id);
  return { persons: [...f.persons.values()], relations: f.relations };
});
route('POST', 'families/:id/tree/suggest', ({ user, params, body }) => {
  const f = family(params.id);
  needMember(user, f.id);
  const parts = ['firstName', 'lastName', 'middleName'].map((k) => String(body[k] || '').trim().toLowerCase()).filter(Boolean);
  return [...f.persons.values()].filter((p) => parts.length && parts.every((x) => [p.firstName, p.lastName, p.middleName]
    .some((v) => v && v.toLowerCase().startsWith(x))));
});
route('POST', 'families/:id/tree/requests', ({ user, params, body }) => {
  const f = family(params.id);
  needMember(user, f.id);
  need(['add_person', 'edit_person'].includes(body.kind) && body.payload && typeof body.payload === 'object', 400, 'invalid_request');
  need(body.kind === 'add_person' ? str(body.payload.firstName) : f.persons.has(body.payload.personId), 400, 'invalid_request');
  const r = { id: newId(), familyId: f.id, kind: body.kind, payload: body.payload, status: 'pending', authorId: user.id, note: null, createdAt: iso() };
  db.treeRequests.set(r.id, r);
  push(moderators(f.id), 'moderation:request', { kind: 'tree', familyId: f.id, requestId: r.id });
  push(moderators(f.id), 'tree:request', { familyId: f.id, requestId: r.id });
});
route('GET', 'tree/requests/mine', ({ user, query }) => [...db.treeRequests.values()]
  .filter((r) => r.authorId === user.id && (!query.familyId || r.familyId === query.familyId)).map(requestJson));
route('GET', 'families/:id/tree/requests/pending', ({ user, params }) => {
  need(canModerate(user, params.id), 403, 'Только для модераторов');
  return [...db.treeRequests.values()].filter((r) => r.familyId === params.id && r.status === 'pending').map(requestJson);
});
function decideTree(user, id, body, approve) {
  const r = db.treeRequests.get(id) || fail(404, 'request_not_found');
  need(canModerate(user, r.familyId), 403, 'Только для модераторов');
  need(r.status === 'pending', 409, 'Заявка уже рассмотрена');
  const f = db.families.get(r.familyId);
  if (approve && r.kind === 'add_person') { const p = { id: newId(), ...pick(r.payload, PERSON) }; f.persons.set(p.id, p); }
  if (approve && r.kind === 'edit_person') {
    const p = f.persons.get(r.payload.personId) || fail(409, 'person_not_found');
    Object.assign(p, pick(r.payload, PERSON));
  }
  r.status = approve ? 'approved' : 'rejected';
  r.note = str(body.note, 1000) || null;
  notify(r.authorId, 'tree', f.name, approve ? 'Изменение древа одобрено' : 'Изменение древа отклонено', { familyId: f.id });
  push([...familyMembers(f.id), ...moderators(f.id)], 'tree:decision', { familyId: f.id, requestId: r.id, status: r.status });
  familyUpdated(f);
}
route('POST', 'tree/requests/:id/approve', ({ user, params, body }) => decideTree(user, params.id, body, true));
route('POST', 'tree/requests/:id/reject', ({ user, params, body }) => decideTree(user, params.id, body, false));

// Events, polls and announcements of a family wait for a moderator unless a moderator posts them.
const inScope = (user, item) => !item.familyId || user.isAdmin || familyMembers(item.familyId).includes(user.id);
const seen = (user, item) => inScope(user, item) && (item.approvedAt || item.createdById === user.id || canModerate(user, item.familyId));
const familyRef = (item) => (item.familyId ? { id: item.familyId, name: db.families.get(item.familyId)?.name } : null);
function created(user, store, item, event) {
  item.approvedAt = !item.familyId || canModerate(user, item.familyId) ? iso() : null;
  store.set(item.id, item);
  if (!item.approvedAt) push(moderators(item.familyId), 'moderation:request', { kind: event, id: item.id });
  const audience = item.familyId ? familyMembers(item.familyId) : [...db.users.keys()];
  if (event === 'event') push(audience, 'event:new', { id: item.id, familyId: item.familyId });
  return item;
}
const owned = (user, store, id) => {
  const item = store.get(id) || fail(404, 'not_found');
  need(seen(user, item), 404, 'not_found');
  need(item.createdById === user.id || canModerate(user, item.familyId), 403, 'Нет прав');
  return item;
};
const listOf = (user, store, familyId, archived) => [...store.values()]
  .filter((x) => seen(user, x) && !!x.archived === archived && (!familyId || x.familyId === familyId));

const eventJson = (e, user) => ({ id: e.id, title: e.title, description: e.description, location: e.location, startsAt: e.startsAt,
  endsAt: e.endsAt, family: familyRef(e), familyId: e.familyId, approvedAt: e.approvedAt, createdAt: e.createdAt,
  myRsvp: e.rsvps.get(user.id) || null, _count: { participants: [...e.rsvps.values()].filter((r) => r === 'going').length } });
const eventUpdated = (e) => push(e.familyId ? familyMembers(e.familyId) : [...db.users.keys()], 'event:updated', { id: e.id });
route('GET', 'events', ({ user, query }) => listOf(user, db.events, query.familyId, false)
  .sort((a, b) => (a.startsAt < b.startsAt ? -1 : 1)).map((e) => eventJson(e, user)));
route('GET', 'events/archived', ({ user }) => listOf(user, db.events, null, true).map((e) => eventJson(e, user)));
route('GET', 'events/:id/details', ({ user, params }) => {
  const e = db.events.get(params.id);
  need(e && seen(user, e), 404, 'not_found');
  return { ...eventJson(e, user), familyName: familyRef(e)?.name || null, creatorName: fullName(db.users.get(e.createdById)),
    participants: [...e.rsvps.entries()].map(([id, rsvp]) => ({ name: fullName(db.users.get(id)), rsvp })) };
});
route('POST', 'events', ({ user, body }) => {
  need(str(body.title) && !isNaN(Date.parse(body.startsAt)), 400, 'Укажите название и время');
  if (body.familyId) needMember(user, family(body.familyId).id);
  const e = created(user, db.events, { id: newId(), familyId: body.familyId || null, title: str(body.title, 200), description: str(body.description, 4000) || null,
    location: str(body.location, 300) || null, startsAt: iso(Date.parse(body.startsAt)), endsAt: body.endsAt ? iso(Date.parse(body.endsAt)) : null,
    createdById: user.id, createdAt: iso(), rsvps: new Map(), archived: false }, 'event');
  return eventJson(e, user);
});
route('POST', 'events/:id/rsvp', ({ user, params, body }) => {
  const e = db.events.get(params.id);
  need(e && seen(user, e) && e.approvedAt, 404, 'not_found');
  need(['going', 'maybe', 'declined'].includes(body.rsvp), 400, 'invalid_rsvp');
  e.rsvps.set(user.id, body.rsvp);
  eventUpdated(e);
});
route('POST', 'events/:id/archive', ({ user, params }) => { const e = owned(user, db.events, params.id); e.archived = true; eventUpdated(e); });
route('POST', 'events/:id/unarchive', ({ user, params }) => { const e = owned(user, db.events, params.id); e.archived = false; eventUpdated(e); });
route('DELETE', 'events/:id', ({ user, params }) => { const e = owned(user, db.events, params.id); db.events.delete(e.id); eventUpdated(e); });

function pollJson(p, user) {
  const votes = [...p.votes.entries()];
  const closed = !!p.closesAt && p.closesAt <= iso();
  return { id: p.id, question: p.question, votesPublic: p.votesPublic, allowCustom: p.allowCustom, closesAt: p.closesAt, closed,
    total: votes.length, myOptionId: p.votes.get(user.id)?.optionId || null, approvedAt: p.approvedAt, family: familyRef(p), createdAt: p.createdAt,
    options: p.options.map((o) => {
      const voters = votes.filter(([, v]) => v.optionId === o.id);
      return { id: o.id, text: o.text, count: voters.length,
        ...(p.votesPublic ? { voters: voters.map(([id]) => ({ userId: id, userName: fullName(db.users.get(id)) })) } : {}) };
    }) };
}
route('GET', 'polls', ({ user, query }) => listOf(user, db.polls, query.familyId, false).map((p) => pollJson(p, user)));
route('GET', 'polls/archived', ({ user }) => listOf(user, db.polls, null, true).map((p) => pollJson(p, user)));
route('GET', 'polls/:id/details', ({ user, params }) => {
  const p = db.polls.get(params.id);
  need(p && seen(user, p), 404, 'not_found');
  const open = p.votesPublic || p.createdById === user.id || canModerate(user, p.familyId);
  return { ...pollJson(p, user), votes: open ? [...p.votes.entries()].map(([id, v]) => ({ userName: fullName(db.users.get(id)),
    optionText: p.options.find((o) => o.id === v.optionId)?.text, createdAt: v.at })) : [] };
});
route('POST', 'polls', ({ user, body }) => {
  const options = (body.options || []).map((t) => str(t, 200)).filter(Boolean);
  need(str(body.question) && (options.length >= 2 || body.allowCustom === true), 400, 'Нужен вопрос и хотя бы два варианта');
  if (body.familyId) needMember(user, family(body.familyId).id);
  const p = created(user, db.polls, { id: newId(), familyId: body.familyId || null, question: str(body.question, 500),
    options: options.map((text) => ({ id: newId(), text })), votesPublic: body.votesPublic === true, allowCustom: body.allowCustom === true,
    closesAt: body.closesAt ? iso(Date.parse(body.closesAt)) : null, createdById: user.id, createdAt: iso(), votes: new Map(), archived: false }, 'poll');
  return pollJson(p, user);
});
route('POST', 'polls/:id/vote', ({ user, params, body }) => {
  const p = db.polls.get(params.id);
  need(p && seen(user, p) && p.approvedAt, 404, 'not_found');
  need(!p.closesAt || p.closesAt > iso(), 409, 'Голосование завершено');
  let option = p.options.find((o) => o.id === body.optionId);
  if (!option && p.allowCustom && str(body.customText)) {
    option = p.options.find((o) => o.text.toLowerCase() === str(body.customText, 200).toLowerCase());
    if (!option) { option = { id: newId(), text: str(body.customText, 200) }; p.options.push(option); }
  }
  need(option, 400, 'Выберите вариант');
  p.votes.set(user.id, { optionId: option.id, at: iso() });
});
route('POST', 'polls/:id/archive', ({ user, params }) => { owned(user, db.polls, params.id).archived = true; });
route('POST', 'polls/:id/unarchive', ({ user, params }) => { owned(user, db.polls, params.id).archived = false; });
route('DELETE', 'polls/:id', ({ user, params }) => { db.polls.delete(owned(user, db.polls, params.id).id); });

const announcementJson = (a) => ({ id: a.id, text: a.text, authorId: a.authorId, authorName: fullName(db.users.get(a.authorId)),
  authorAvatar: db.users.get(a.authorId)?.avatarUrl || null, createdAt: a.createdAt, approvedAt: a.approvedAt, family: familyRef(a) });
route('GET', 'announcements', ({ user, query }) => [...db.announcements.values()]
  .filter((a) => seen(user, { ...a, createdById: a.authorId }) && (!query.familyId || a.familyId === query.familyId))
  .sort((a, b) => (a.createdAt < b.createdAt ? 1 : -1)).map(announcementJson));
route('POST', 'announcements', ({ user, body }) => {
  need(str(body.text), 400, 'Пустое объявление');
  if (body.familyId) needMember(user, family(body.familyId).id); else need(user.isAdmin, 403, 'Общие объявления дают администраторы');
  const a = created(user, db.announcements, { id: newId(), familyId: body.familyId || null, text: str(body.text, 4000), authorId: user.id,
    createdById: user.id, createdAt: iso() }, 'announcement');
  const audience = a.familyId ? familyMembers(a.familyId) : [...db.users.keys()];
  if (a.approvedAt) for (const id of audience) if (id !== user.id) notify(id, 'feed', 'Объявление', a.text.slice(0, 120));
  return announcementJson(a);
});

// Moderation of pending family content: events (title), announcements (text), polls (question).
const SECTIONS = { events: db.events, announcements: db.announcements, polls: db.polls };
route('GET', ':section/pending-moderation', ({ user, params }) => {
  const store = SECTIONS[params.section] || fail(404, 'not_found');
  return [...store.values()].filter((x) => !x.approvedAt && canModerate(user, x.familyId))
    .map((x) => ({ id: x.id, title: x.title, text: x.text, question: x.question, family: familyRef(x), createdAt: x.createdAt }));
});
function decideContent(user, section, id, approve) {
  const store = SECTIONS[section] || fail(404, 'not_found');
  const x = store.get(id) || fail(404, 'not_found');
  need(canModerate(user, x.familyId), 403, 'Только для модераторов');
  if (approve) x.approvedAt = iso(); else store.delete(id);
  push([x.createdById, ...moderators(x.familyId)], 'moderation:request', { kind: section, id, status: approve ? 'approved' : 'rejected' });
  if (section === 'events') eventUpdated(x);
}
// Section unread counters (ReadsApi): approved items of one's scope, not one's own, that appeared
// since the section was last opened.
const READ_SECTIONS = { events: db.events, announcements: db.announcements, voting: db.polls };
const unreadIn = (user, key) => [...READ_SECTIONS[key].values()].filter((x) => x.approvedAt && !x.archived && x.createdById !== user.id &&
  seen(user, x) && !(user.sectionsSeenAt?.[key] >= x.approvedAt)).length;
route('GET', 'reads', ({ user }) => Object.fromEntries(Object.keys(READ_SECTIONS).map((key) => [key, unreadIn(user, key)])));
route('POST', 'reads/:section/seen', ({ user, params }) => {
  need(READ_SECTIONS[params.section], 404, 'not_found');
  user.sectionsSeenAt = { ...user.sectionsSeenAt, [params.section]: iso() };
  return { ok: true, section: params.section, unread: 0 };
});
route('POST', ':section/:id/approve', ({ user, params }) => decideContent(user, params.section, params.id, true));
route('POST', ':section/:id/reject', ({ user, params }) => decideContent(user, params.section, params.id, false));

// Feed posts (also channel posts) with comments and one reaction per person.
const groups = (reactions) => Object.entries([...reactions.values()].reduce((acc, t) => ({ ...acc, [t]: (acc[t] || 0) + 1 }), {}))
  .map(([type, count]) => ({ type, count }));
const channelRole = (c, userId) => c.members.get(userId)?.role || null;
const canSeePost = (user, p) => (p.channelId ? db.channels.has(p.channelId) : !p.familyId || user.isAdmin || familyMembers(p.familyId).includes(user.id));
const canDeletePost = (user, p) => p.authorId === user.id || user.isAdmin ||
  (p.channelId ? ['owner', 'admin'].includes(channelRole(db.channels.get(p.channelId), user.id)) : !!p.familyId && isModerator(p.familyId, user.id));
function postJson(p, user) {
  const c = p.channelId ? db.channels.get(p.channelId) : null;
  const comments = [...db.comments.values()].filter((x) => x.postId === p.id);
  return { id: p.id, author: person(db.users.get(p.authorId)), text: p.text, familyId: p.familyId, family: familyRef(p), channelId: p.channelId,
    channel: c ? { id: c.id, name: c.name, avatarUrl: c.avatarUrl } : null, visibility: p.visibility, media: p.media, createdAt: p.createdAt,
    _count: { comments: comments.length, reactions: p.reactions.size }, myReaction: p.reactions.get(user.id) || null, reactionGroups: groups(p.reactions),
    canModerateComments: canDeletePost(user, p), canDeletePost: canDeletePost(user, p),
    canComment: c ? c.commentsEnabled : true, canReact: c ? c.likesEnabled : true };
}
const post = (user, id) => {
  const p = db.posts.get(id);
  need(p && canSeePost(user, p), 404, 'post_not_found');
  return p;
};
const postAudience = (p) => (p.channelId ? [...db.channels.get(p.channelId).members.keys()] : p.familyId ? familyMembers(p.familyId) : [...db.users.keys()]);
const media = (list) => (Array.isArray(list) ? list.filter((m) => m && typeof m.url === 'string').slice(0, 20) : []);
function newPost(user, fields) {
  const p = { id: newId(), authorId: user.id, text: '', familyId: null, channelId: null, visibility: 'public', media: [], createdAt: iso(), reactions: new Map(), ...fields };
  need(p.text || p.media.length, 400, 'Пустая запись');
  db.posts.set(p.id, p);
  push(postAudience(p), p.channelId ? 'channel:updated' : 'post:new', { postId: p.id, channelId: p.channelId });
  return p;
}
route('GET', 'feed', ({ user, query }) => pageBefore([...db.posts.values()].filter((p) => !p.channelId && canSeePost(user, p) &&
  (!query.familyId || p.familyId === query.familyId)), query.before, 20).page.map((p) => postJson(p, user)));
route('POST', 'posts', ({ user, body }) => {
  if (body.familyId) needMember(user, family(body.familyId).id);
  return postJson(newPost(user, { text: str(body.text, 10000) || '', familyId: body.familyId || null,
    visibility: body.familyId ? 'family' : 'public', media: media(body.media) }), user);
});
route('GET', 'posts/:id', ({ user, params }) => postJson(post(user, params.id), user));
function removePost(p) {
  db.posts.delete(p.id);
  for (const c of db.comments.values()) if (c.postId === p.id) db.comments.delete(c.id);
  push(postAudience(p), 'post:deleted', { postId: p.id, channelId: p.channelId });
}
route('DELETE', 'posts/:id', ({ user, params }) => {
  const p = post(user, params.id);
  need(canDeletePost(user, p), 403, 'Нет прав');
  removePost(p);
});
function react(user, p, type) {
  const c = p.channelId ? db.channels.get(p.channelId) : null;
  need(!c || c.likesEnabled, 403, 'Реакции отключены');
  if (type) p.reactions.set(user.id, str(type, 32)); else p.reactions.delete(user.id);
  push(postAudience(p), 'post:reaction', { postId: p.id, count: p.reactions.size });
  if (type && p.authorId !== user.id) notify(p.authorId, 'reaction', fullName(user), 'Оценил(а) вашу запись', { postId: p.id });
  return postJson(p, user);
}
route('POST', 'posts/:id/react', ({ user, params, body }) => react(user, post(user, params.id), body.type || 'like'));
route('DELETE', 'posts/:id/react', ({ user, params }) => react(user, post(user, params.id), null));
const commentJson = (c, user) => ({ id: c.id, postId: c.postId, author: { ...person(db.users.get(c.authorId)), isAdmin: !!db.users.get(c.authorId)?.isAdmin }, text: c.text, createdAt: c.createdAt,
  parentId: c.parentId, myReaction: c.reactions.get(user.id) || null, reactionGroups: groups(c.reactions) });
route('GET', 'posts/:id/comments', ({ user, params }) => {
  const p = post(user, params.id);
  return [...db.comments.values()].filter((c) => c.postId === p.id).sort((a, b) => (a.createdAt < b.createdAt ? -1 : 1)).map((c) => commentJson(c, user));
});
route('POST', 'posts/:id/comments', ({ user, params, body }) => {
  const p = post(user, params.id);
  need(!p.channelId || db.channels.get(p.channelId).commentsEnabled, 403, 'Комментарии отключены');
  need(str(body.text), 400, 'Пустой комментарий');
  const parent = body.parentId ? db.comments.get(body.parentId) : null;
  const c = { id: newId(), postId: p.id, authorId: user.id, text: str(body.text, 4000), parentId: parent && parent.postId === p.id ? parent.id : null,
    createdAt: iso(), reactions: new Map() };
  db.comments.set(c.id, c);
  push(postAudience(p), 'comment:new', { postId: p.id, channelId: p.channelId, comment: commentJson(c, user) });
  if (p.authorId !== user.id) notify(p.authorId, 'comment', fullName(user), c.text.slice(0, 120), { postId: p.id });
  return commentJson(c, user);
});
const comment = (user, params) => {
  const p = post(user, params.id);
  const c = db.comments.get(params.cid);
  need(c && c.postId === p.id, 404, 'comment_not_found');
  return { p, c };
};
function reactComment(user, params, type) {
  const { p, c } = comment(user, params);
  if (type) c.reactions.set(user.id, str(type, 32)); else c.reactions.delete(user.id);
  // channel:updated with a postId is what an open comments screen reloads on.
  push(postAudience(p), 'comment:reaction', { postId: p.id, commentId: c.id });
  push(postAudience(p), 'channel:updated', { postId: p.id, channelId: p.channelId });
  return commentJson(c, user);
}
route('POST', 'posts/:id/comments/:cid/react', ({ user, params, body }) => reactComment(user, params, body.type || 'like'));
route('DELETE', 'posts/:id/comments/:cid/react', ({ user, params }) => reactComment(user, params, null));
route('DELETE', 'posts/:id/comments/:cid', ({ user, params }) => {
  const { p, c } = comment(user, params);
  need(c.authorId === user.id || canDeletePost(user, p), 403, 'Нет прав');
  db.comments.delete(c.id);
  push(postAudience(p), 'comment:deleted', { postId: p.id, commentId: c.id, channelId: p.channelId });
  push(postAudience(p), 'channel:updated', { postId: p.id, channelId: p.channelId });
  return { ok: true };
});

// Channels: owners and admins publish, others subscribe; bots get a token.
const channel = (id) => db.channels.get(id) || fail(404, 'channel_not_found');
function channelJson(c, user) {
  const m = c.members.get(user.id);
  const last = pageBefore([...db.posts.values()].filter((p) => p.channelId === c.id), null, 1).page[0];
  return { id: c.id, name: c.name, slug: c.slug, description: c.description, avatarUrl: c.avatarUrl, subscribed: !!m, role: m ? m.role : null,
    _count: { members: c.members.size }, commentsEnabled: c.commentsEnabled, likesEnabled: c.likesEnabled, muted: !!(m && m.muted),
    pinned: !!(m && m.pinned), createdAt: c.createdAt, lastPost: last ? { id: last.id, text: last.text, createdAt: last.createdAt } : null };
}
const manage = (user, c) => need(['owner', 'admin'].includes(channelRole(c, user.id)) || user.isAdmin, 403, 'Только для владельца канала');
const channelUpdated = (c, extra = {}) => push([...c.members.keys()], 'channel:updated', { channelId: c.id, ...extra });
function channelPage(list, before, user) {
  const sorted = list.sort((a, b) => (a.createdAt < b.createdAt ? 1 : -1));
  const from = before ? sorted.findIndex((c) => c.id === before) + 1 : 0;
  return sorted.slice(from, from + 30).map((c) => channelJson(c, user));
}
route('GET', 'channels/mine', ({ user, query }) => channelPage([...db.channels.values()].filter((c) => c.members.has(user.id)), query.before, user));
route('GET', 'channels', ({ user, query }) => {
  const q = String(query.search || '').trim().replace(/^@/, '').toLowerCase();
  return channelPage([...db.channels.values()].filter((c) => !q || `${c.name} ${c.slug}`.toLowerCase().includes(q)), query.before, user);
});
route('POST', 'channels', ({ user, body }) => {
  const slug = String(body.slug || '').trim().toLowerCase();
  need(str(body.name) && /^[a-z0-9_]{3,32}$/.test(slug), 400, 'Укажите название и адрес (латиница, цифры, _)');
  need(![...db.channels.values()].some((c) => c.slug === slug), 409, 'Этот адрес уже занят');
  const c = { id: newId(), name: str(body.name, 120), slug, description: str(body.description, 2000) || '', avatarUrl: null,
    commentsEnabled: true, likesEnabled: true, createdAt: iso(), members: new Map([[user.id, { role: 'owner', muted: false, pinned: false }]]), bots: new Map() };
  db.channels.set(c.id, c);
  return channelJson(c, user);
});
route('GET', 'channels/:id', ({ user, params }) => channelJson(channel(params.id), user));
route('PATCH', 'channels/:id', ({ user, params, body }) => {
  const c = channel(params.id);
  manage(user, c);
  if (str(body.name)) c.name = str(body.name, 120);
  if (typeof body.description === 'string') c.description = str(body.description, 2000);
  if (typeof body.commentsEnabled === 'boolean') c.commentsEnabled = body.commentsEnabled;
  if (typeof body.likesEnabled === 'boolean') c.likesEnabled = body.likesEnabled;
  if (typeof body.avatarUrl === 'string') c.avatarUrl = body.avatarUrl;
  channelUpdated(c);
  return channelJson(c, user);
});
route('DELETE', 'channels/:id', ({ user, params }) => {
  const c = channel(params.id);
  need(channelRole(c, user.id) === 'owner' || user.isAdmin, 403, 'Удалить канал может владелец');
  for (const p of [...db.posts.values()]) if (p.channelId === c.id) removePost(p);
  channelUpdated(c, { deleted: true });
  db.channels.delete(c.id);
  return { ok: true, id: c.id };
});
route('POST', 'channels/:id/subscribe', ({ user, params }) => {
  const c = channel(params.id);
  if (!c.members.has(user.id)) c.members.set(user.id, { role: 'member', muted: false, pinned: false });
  push([...c.members.keys()], 'channel:member-updated', { channelId: c.id, userId: user.id });
  return channelJson(c, user);
});
route('DELETE', 'channels/:id/subscribe', ({ user, params }) => {
  const c = channel(params.id);
  need(channelRole(c, user.id) !== 'owner', 409, 'Владелец не может отписаться');
  c.members.delete(user.id);
  push([user.id, ...c.members.keys()], 'channel:member-updated', { channelId: c.id, userId: user.id });
  return channelJson(c, user);
});
const memberFlag = (key) => ({ user, params, body }) => {
  const c = channel(params.id);
  const m = c.members.get(user.id) || fail(409, 'Сначала подпишитесь');
  m[key] = body[key] === true;
  return channelJson(c, user);
};
route('POST', 'channels/:id/pin', memberFlag('pinned'));
route('POST', 'channels/:id/mute', memberFlag('muted'));
route('GET', 'channels/:id/posts', ({ user, params, query }) => {
  const c = channel(params.id);
  return pageBefore([...db.posts.values()].filter((p) => p.channelId === c.id), query.before, 20).page.map((p) => postJson(p, user));
});
route('POST', 'channels/:id/posts', ({ user, params, body }) => {
  const c = channel(params.id);
  manage(user, c);
  return postJson(newPost(user, { text: str(body.text, 10000) || '', channelId: c.id, media: media(body.media) }), user);
});
route('GET', 'channels/:id/bots', ({ user, params }) => {
  const c = channel(params.id);
  manage(user, c);
  return [...c.bots.values()].map(({ tokenHash, ...b }) => b);
});
route('POST', 'channels/:id/bots', ({ user, params, body }) => {
  const c = channel(params.id);
  manage(user, c);
  need(str(body.name), 400, 'Укажите имя бота');
  const token = crypto.randomBytes(24).toString('base64url');
  const b = { id: newId(), name: str(body.name, 80), createdAt: iso(), tokenHash: crypto.createHash('sha256').update(token).digest('hex') };
  c.bots.set(b.id, b);
  return { id: b.id, name: b.name, createdAt: b.createdAt, token };
});
route('DELETE', 'channels/:id/bots/:bid', ({ user, params }) => {
  const c = channel(params.id);
  manage(user, c);
  need(c.bots.delete(params.bid), 404, 'bot_not_found');
  return { ok: true };
});

// Stories: the media is served only to the people who may see it, at the client's contract path.
const STORY_MEDIA = '/api/statuses/stories/media/';
const storyAlive = (s) => Date.parse(s.expiresAt) > Date.now();
const canSeeStory = (s, userId) => storyAlive(s) && (s.authorId === userId || s.audience !== 'contacts' ||
  (s.audience === 'contacts' && contactsOf(s.authorId).includes(userId)));
const hasStory = (authorId, viewerId) => [...db.statuses.values()].some((s) => s.authorId === authorId && canSeeStory(s, viewerId));
// A story published with no audience (the older publish body) is legacy public: unprotected, at its plain upload paths.
const storyUrl = (s, variant) => (s.audience === 'legacy_public' ? '/uploads/' + (variant === 'thumb' ? s.thumb : s.file) : STORY_MEDIA + s.id + '/' + variant);
const storyJson = (s, user) => ({ id: s.id, kind: s.kind, videoUrl: storyUrl(s, 'original'), thumbUrl: s.thumb ? storyUrl(s, 'thumb') : null,
  caption: s.caption, durationMs: s.durationMs, width: s.width, height: s.height, views: s.views.size, likes: s.likes.size,
  comments: [...db.statusComments.values()].filter((c) => c.statusId === s.id).length, likedByMe: s.likes.has(user.id),
  mine: s.authorId === user.id, author: person(db.users.get(s.authorId)), createdAt: s.createdAt, audience: s.audience,
  protectedMedia: s.audience !== 'legacy_public', expiresAt: s.expiresAt });
const CAPS = { schemaVersion: 1, protectedMedia: true, audiences: ['contacts', 'public'] };
function storyPage(user, list, cursor, limit) {
  const { page, next } = pageBefore(list, cursor, Math.min(Number(limit) || 30, 50));
  return { items: page.map((s) => storyJson(s, user)), nextCursor: next };
}
route('GET', 'statuses/stories', ({ user, query }) => storyPage(user, [...db.statuses.values()].filter((s) => canSeeStory(s, user.id) &&
  (query.scope === 'public' ? s.audience === 'public' : s.authorId === user.id || s.audience !== 'public' || contactsOf(user.id).includes(s.authorId))),
query.cursor, query.limit));
route('GET', 'statuses/stories/by/:authorId', ({ user, params, query }) =>
  storyPage(user, [...db.statuses.values()].filter((s) => s.authorId === params.authorId && canSeeStory(s, user.id)), query.cursor, query.limit));
route('GET', 'statuses/stories/capabilities', () => CAPS);
route('GET', 'statuses/stories/contacts/source', () => ({ schemaVersion: 1, selected: true, available: true, complete: true, validUntil: iso(Date.now() + 3_600_000) }));
route('POST', 'statuses/stories/upload', ({ user, body }) => {
  const item = storeFile(body.files[0], 'statuses');
  db.uploads.get(item.url.slice('/uploads/'.length)).ownerId = user.id;
  return item;
});
route('POST', 'statuses/stories', ({ user, body }) => {
  const upload = (url) => {
    const u = typeof url === 'string' && url.startsWith('/uploads/') ? db.uploads.get(url.slice(9)) : null;
    return u && u.ownerId === user.id ? url.slice(9) : null;
  };
  const file = upload(body.videoUrl);
  need(file, 400, 'invalid_story_asset');
  need(['contacts', 'public'].includes(body.audience || 'contacts'), 400, 'invalid_audience');
  const s = { id: newId(), authorId: user.id, kind: body.kind === 'photo' ? 'photo' : 'video', file, thumb: upload(body.thumbUrl),
    caption: str(body.caption, 500) || null, durationMs: Number(body.durationMs) || null, width: Number(body.width) || null,
    height: Number(body.height) || null, audience: body.audience || 'legacy_public', createdAt: iso(),
    expiresAt: iso(Date.now() + db.settings.statusTtlHours * 3_600_000), views: new Set(), likes: new Set() };
  db.statuses.set(s.id, s);
  return { ...CAPS, item: storyJson(s, user) };
});
const story = (user, id) => {
  const s = db.statuses.get(id);
  need(s && canSeeStory(s, user.id), 404, 'status_not_found');
  return s;
};
route('GET', 'statuses/stories/media/:id/:variant', ({ user, params, req, res }) => {
  const s = story(user, params.id);
  const name = params.variant === 'thumb' ? s.thumb : params.variant === 'original' ? s.file : null;
  need(name, 404, 'not_found');
  sendFile(req, res, path.join(UPLOADS, name), db.uploads.get(name).mime, { 'Cache-Control': 'private, no-store', 'X-Content-Type-Options': 'nosniff' });
});
route('POST', 'statuses/stories/:id/like', ({ user, params }) => {
  const s = story(user, params.id);
  const liked = !s.likes.delete(user.id);
  if (liked) s.likes.add(user.id);
  if (liked && s.authorId !== user.id) notify(s.authorId, 'status_like', fullName(user), 'Понравилась ваша история', { statusId: s.id });
  return { liked, likes: s.likes.size };
});
route('POST', 'statuses/stories/:id/view', ({ user, params }) => { story(user, params.id).views.add(user.id); });
const statusCommentJson = (c, user) => ({ id: c.id, statusId: c.statusId, text: c.text, createdAt: c.createdAt, authorId: c.authorId,
  author: person(db.users.get(c.authorId)), mine: c.authorId === user.id });
route('GET', 'statuses/stories/:id/comments', ({ user, params }) => {
  const s = story(user, params.id);
  return [...db.statusComments.values()].filter((c) => c.statusId === s.id).map((c) => statusCommentJson(c, user));
});
route('POST', 'statuses/stories/:id/comments', ({ user, params, body }) => {
  const s = story(user, params.id);
  need(str(body.text), 400, 'Пустой комментарий');
  const c = { id: newId(), statusId: s.id, authorId: user.id, text: str(body.text, 1000), createdAt: iso() };
  db.statusComments.set(c.id, c);
  if (s.authorId !== user.id) notify(s.authorId, 'status_comment', fullName(user), c.text.slice(0, 120), { statusId: s.id });
  return statusCommentJson(c, user);
});
route('DELETE', 'statuses/stories/comments/:cid', ({ user, params }) => {
  const c = db.statusComments.get(params.cid) || fail(404, 'comment_not_found');
  need(c.authorId === user.id || db.statuses.get(c.statusId)?.authorId === user.id || user.isAdmin, 403, 'Нет прав');
  db.statusComments.delete(c.id);
});
route('DELETE', 'statuses/stories/:id', ({ user, params }) => {
  const s = db.statuses.get(params.id) || fail(404, 'status_not_found');
  need(s.authorId === user.id || user.isAdmin, 403, 'Нет прав');
  db.statuses.delete(s.id);
});

// Content removal after a report (admin/reports/{id}/resolve with delete_content).
function removeContent(type, id) {
  if (type === 'post' && db.posts.has(id)) removePost(db.posts.get(id));
  if (type === 'comment') db.comments.delete(id);
  if (type === 'status') db.statuses.delete(id);
  const m = type === 'message' ? db.messages.get(id) : null;
  if (m) {
    m.deletedAt = iso();
    db.messages.delete(id);
    push(require('./chats').membersOf(db.chats.get(m.chatId)), 'message:deleted', { chatId: m.chatId, id, messageId: id });
  }
}

module.exports = { membershipOf, familyMembers, isModerator, hasStory, removeContent };
