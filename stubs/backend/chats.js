// Chats of the replacement server (see server.js): chat list and creation, members, messages,
// reactions, pins, read state, search, uploads (multipart and the resumable runtime protocol),
// the calls log and the chat games stand-in (it keeps the state the client posts, no game rules).
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { route, storeFile, UPLOADS } = require('./server');
const { db, fail, need, newId, iso, person, fullName, userOf, blocked, bus, push, pageBefore, str } = require('./core');

const SYSTEM_ID = 'heon-system';
const member = (role = 'member') => ({ role, joinedAt: iso(), readAt: null, deliveredAt: null, pinned: false, muted: false,
  archived: false, markedUnread: false, clearedAt: null, hidden: false });
function newChat(type, fields, members) {
  const chat = { id: newId(), type, title: null, avatarUrl: null, familyId: null, systemKey: null, isPrivate: false,
    isSelf: false, createdAt: iso(), messages: [], pins: [], games: new Map(), members: new Map(), ...fields };
  for (const [id, role] of members) chat.members.set(id, member(role));
  db.chats.set(chat.id, chat);
  return chat;
}
const adminsChat = () => [...db.chats.values()].find((c) => c.systemKey === 'admins') ||
  newChat('group', { systemKey: 'admins', title: 'Администраторы' }, []);

const mine = (user, chatId) => {
  const chat = db.chats.get(chatId);
  need(chat && chat.members.has(user.id), 404, 'chat_not_found');
  return chat;
};
const peerOf = (chat, userId) => (chat.type === 'direct' && !chat.isSelf ? [...chat.members.keys()].find((id) => id !== userId) : null);
const visible = (chat, userId) => {
  const cleared = chat.members.get(userId)?.clearedAt;
  return chat.messages.filter((m) => !m.deletedAt && (!cleared || m.createdAt > cleared));
};

// One message in the shape of the client's strict message validator (OrderedMessage).
function messageJson(m) {
  const s = db.users.get(m.senderId);
  const reply = m.replyToId ? db.messages.get(m.replyToId) : null;
  const reactions = {};
  for (const k of Object.keys(m.reactions).sort()) if (m.reactions[k].length) reactions[k] = m.reactions[k];
  const pin = db.chats.get(m.chatId)?.pins.find((p) => p.messageId === m.id);
  return {
    id: m.id, chatId: m.chatId, senderId: m.senderId,
    sender: { id: m.senderId, firstName: s ? s.firstName : 'Система', lastName: s ? s.lastName : null, avatarUrl: s ? s.avatarUrl : null, isAdmin: !!(s && s.isAdmin) },
    type: m.type, text: m.text, clientId: m.clientId, createdAt: m.createdAt, editedAt: m.editedAt,
    attachments: m.type === 'call' ? { call: m.call } : m.attachments, reactions, forwardedFrom: m.forwardedFrom,
    replyTo: reply ? { id: reply.id, text: reply.deletedAt ? null : reply.text, senderId: reply.senderId, deletedAt: reply.deletedAt,
      sender: { firstName: db.users.get(reply.senderId)?.firstName || '' } } : null,
    pinnedAt: pin ? pin.pinnedAt : null, pinnedById: pin ? pin.pinnedById : null, pinnedUntil: pin ? pin.pinnedUntil : null,
  };
}
// Delivery state of one's own message: read once every other member read past it.
function tick(chat, m) {
  const others = [...chat.members.entries()].filter(([id]) => id !== m.senderId).map(([, x]) => x);
  if (!others.length) return 'read';
  if (others.every((x) => x.readAt && x.readAt >= m.createdAt)) return 'read';
  return others.every((x) => (x.deliveredAt && x.deliveredAt >= m.createdAt) || (x.readAt && x.readAt >= m.createdAt)) ? 'delivered' : 'sent';
}
function chatJson(chat, userId) {
  const me = chat.members.get(userId);
  const peerId = peerOf(chat, userId);
  const peer = peerId ? db.users.get(peerId) : null;
  const msgs = visible(chat, userId);
  const last = msgs[msgs.length - 1];
  const unread = msgs.filter((m) => m.senderId !== userId && (!me.readAt || m.createdAt > me.readAt)).length;
  const title = chat.isSelf ? 'Сообщение для себя' : peer ? fullName(peer) : chat.title;
  return {
    id: chat.id, type: chat.type, title, name: title, avatarUrl: peer ? peer.avatarUrl : chat.avatarUrl,
    peerId: peerId || null, peer: peer ? person(peer) : null, systemKey: chat.systemKey, isPrivate: chat.isPrivate,
    familyId: chat.familyId, isSelf: chat.isSelf, canCall: !chat.isSelf && peerId !== SYSTEM_ID && !(peerId && blocked(peerId, userId)),
    membersCount: chat.members.size, myRole: me.role,
    lastMessage: last ? { ...messageJson(last), seq: chat.messages.indexOf(last) + 1, status: last.senderId === userId ? tick(chat, last) : null } : null,
    unread, pinned: me.pinned, muted: me.muted, archived: me.archived, markedUnread: me.markedUnread,
    clearedAt: me.clearedAt, peerBlocked: !!(peerId && blocked(peerId, userId)),
    peerHasStatus: !!(peerId && require('./social').hasStory(peerId, userId)), createdAt: chat.createdAt,
  };
}
const membersOf = (chat) => [...chat.members.keys()];
const chatChanged = (chat) => push(membersOf(chat), 'chat:updated', { chatId: chat.id });

// Latest activity first, as the client draws its list; chats with no message follow in creation order.
route('GET', 'chats', ({ user }) => [...db.chats.values()]
  .filter((c) => c.members.has(user.id) && !c.members.get(user.id).hidden).map((c) => chatJson(c, user.id))
  .sort((a, b) => (b.lastMessage?.createdAt || '').localeCompare(a.lastMessage?.createdAt || '')));

route('POST', 'chats/direct', ({ user, body }) => {
  const peer = userOf(body.userId);
  need(peer.id !== user.id && peer.isActive, 400, 'Нельзя создать такой диалог');
  let chat = [...db.chats.values()].find((c) => c.type === 'direct' && !c.isSelf && c.members.has(user.id) && c.members.has(peer.id));
  if (!chat) chat = newChat('direct', {}, [[user.id, 'member'], [peer.id, 'member']]);
  chat.members.get(user.id).hidden = false;
  return chatJson(chat, user.id);
});
route('POST', 'chats/self', ({ user }) => {
  const chat = [...db.chats.values()].find((c) => c.isSelf && c.members.has(user.id)) || newChat('direct', { isSelf: true }, [[user.id, 'owner']]);
  chat.members.get(user.id).hidden = false;
  return chatJson(chat, user.id);
});
function createGroup(user, body, type) {
  const title = str(body.title, 120);
  need(title, 400, 'Укажите название');
  const ids = [...new Set((body.memberIds || []).filter((id) => id !== user.id && db.users.get(id)?.isActive))];
  const chat = newChat(type, { title, isPrivate: type === 'private' }, [[user.id, 'owner'], ...ids.map((id) => [id, 'member'])]);
  chatChanged(chat);
  return chatJson(chat, user.id);
}
route('POST', 'chats/group', ({ user, body }) => createGroup(user, body, 'group'));
route('POST', 'chats/private', ({ user, body }) => createGroup(user, body, 'private'));
route('POST', 'chats/subgroup', ({ user, body }) => {
  const social = require('./social');
  const family = db.families.get(body.familyId) || fail(404, 'family_not_found');
  need(user.isAdmin || social.isModerator(family.id, user.id), 403, 'Подгруппы создают модераторы семьи');
  const title = str(body.title, 120);
  need(title, 400, 'Укажите название');
  const ids = social.familyMembers(family.id).filter((id) => id !== user.id);
  const chat = newChat('group', { title, familyId: family.id }, [[user.id, 'owner'], ...ids.map((id) => [id, 'member'])]);
  chatChanged(chat);
  return chatJson(chat, user.id);
});
route('POST', 'chats/:id/members', ({ user, params, body }) => {
  const chat = mine(user, params.id);
  need(['group', 'private'].includes(chat.type) && !chat.systemKey && !chat.familyId, 400, 'В этот чат нельзя добавлять людей');
  need(chat.members.get(user.id).role !== 'member' || chat.type === 'private', 403, 'Добавлять людей могут администраторы группы');
  for (const id of body.memberIds || []) if (db.users.get(id)?.isActive && !chat.members.has(id)) chat.members.set(id, member());
  chatChanged(chat);
  push(membersOf(chat), 'chat:member-updated', { chatId: chat.id });
  return chatJson(chat, user.id);
});
route('GET', 'chats/:id/members', ({ user, params }) => {
  const chat = mine(user, params.id);
  return { myRole: chat.members.get(user.id).role, members: [...chat.members.entries()]
    .map(([id, m]) => ({ ...person(db.users.get(id)), name: fullName(db.users.get(id)), role: m.role })) };
});
route('GET', 'chats/common/:userId', ({ user, params }) => [...db.chats.values()]
  .filter((c) => c.type !== 'direct' && c.members.has(user.id) && c.members.has(params.userId))
  .map((c) => ({ id: c.id, type: c.type, title: c.title, avatarUrl: c.avatarUrl, familyId: c.familyId, membersCount: c.members.size })));
route('POST', 'chats/:id/avatar', ({ user, params, body }) => {
  const chat = mine(user, params.id);
  need(chat.type !== 'direct' && chat.members.get(user.id).role !== 'member', 403, 'Менять фото могут администраторы группы');
  chat.avatarUrl = storeFile(body.files[0]).url;
  chatChanged(chat);
  return { ...chatJson(chat, user.id), avatarUrl: chat.avatarUrl };
});
route('POST', 'chats/:id/leave', ({ user, params }) => {
  const chat = mine(user, params.id);
  need(chat.type === 'group' || chat.type === 'private', 403, 'group_leave_forbidden');
  const m = chat.members.get(user.id);
  const others = [...chat.members.entries()].filter(([id]) => id !== user.id);
  need(m.role !== 'owner' || !others.length, 409, 'group_owner_transfer_required');
  need(m.role !== 'admin' || others.some(([, x]) => x.role !== 'member'), 409, 'group_last_admin_required');
  chat.members.delete(user.id);
  if (!others.length) db.chats.delete(chat.id);
  push([user.id], 'chat:left', { chatId: chat.id, userId: user.id });
  push(membersOf(chat), 'chat:member-updated', { chatId: chat.id, userId: user.id });
  return { ok: true, left: true, chatId: chat.id };
});

// Per-member chat flags.
const flag = (key, field) => ({ user, params, body }) => {
  const m = mine(user, params.id).members.get(user.id);
  m[key] = body[field] === true;
  return { ok: true, [field]: m[key] };
};
route('POST', 'chats/:id/pin', flag('pinned', 'pinned'));
route('POST', 'chats/:id/mute', flag('muted', 'muted'));
route('POST', 'chats/:id/archive', flag('archived', 'archived'));
route('POST', 'chats/:id/unread', flag('markedUnread', 'unread'));
function markRead(user, chat) {
  const m = chat.members.get(user.id);
  m.readAt = iso();
  m.markedUnread = false;
  push(membersOf(chat), 'chat:read', { chatId: chat.id, userId: user.id, readAt: m.readAt });
}
route('POST', 'chats/:id/read', ({ user, params }) => { markRead(user, mine(user, params.id)); });
// Batch read marks of the chat list: every chat of the list that is one's own, or one chat only while
// its newest message is still the one the list showed (its seq, as in the summary's lastMessage).
route('POST', 'reads/chats', ({ user, body }) => {
  need(Array.isArray(body.chatIds), 400, 'chatIds_required');
  const chats = body.chatIds.map((id) => db.chats.get(id)).filter((c) => c && c.members.has(user.id));
  chats.forEach((chat) => markRead(user, chat));
  return { ok: true, chatIds: chats.map((c) => c.id) };
});
route('POST', 'reads/chats/:id', ({ user, params, body }) => {
  const chat = mine(user, params.id);
  const last = visible(chat, user.id).pop();
  const seq = last ? chat.messages.indexOf(last) + 1 : 0;
  const read = Number(body.seq) === seq;
  if (read) markRead(user, chat);
  return { ok: true, read, seq };
});
route('POST', 'chats/:id/clear', ({ user, params }) => {
  const m = mine(user, params.id).members.get(user.id);
  m.clearedAt = iso();
  push([user.id], 'chat:member-updated', { chatId: params.id, userId: user.id, clearedAt: m.clearedAt });
  return { ok: true, clearedAt: m.clearedAt };
});
route('POST', 'chats/:id/hide', ({ user, params }) => {
  mine(user, params.id).members.get(user.id).hidden = true;
  return { ok: true, hidden: true };
});
function delivered(user, chat) {
  chat.members.get(user.id).deliveredAt = iso();
  return { ok: true, chatId: chat.id, deliveredAt: chat.members.get(user.id).deliveredAt };
}
route('POST', 'chats/:id/delivered', ({ user, params }) => delivered(user, mine(user, params.id)));
route('POST', 'chats/delivered-receipt', ({ user, body }) => delivered(user, mine(user, body.chatId)));
route('GET', 'chats/:id/read-state', ({ user, params }) => {
  const chat = mine(user, params.id);
  const others = [...chat.members.entries()].filter(([id]) => id !== user.id).map(([, m]) => m);
  const least = (k) => (others.length && others.every((m) => m[k] || m.readAt) ? others.map((m) => (m[k] > m.readAt ? m[k] : m.readAt)).sort()[0] : null);
  const peer = peerOf(chat, user.id) ? chat.members.get(peerOf(chat, user.id)) : null;
  return { readAllAt: others.length && others.every((m) => m.readAt) ? others.map((m) => m.readAt).sort()[0] : null,
    deliveredAllAt: least('deliveredAt'), peerReadAt: peer ? peer.readAt : null, peerDeliveredAt: peer ? peer.deliveredAt : null };
});

// Messages.
route('GET', 'chats/:id/messages', ({ user, params, query }) => {
  const chat = mine(user, params.id);
  let list = visible(chat, user.id);
  if (query.after) return list.filter((m) => m.createdAt > query.after).slice(0, 40).map(messageJson);
  if (query.before) list = list.filter((m) => m.createdAt < query.before);
  return list.slice(-40).map(messageJson);
});
route('GET', 'chats/:id/messages/:mid', ({ user, params }) => {
  const m = visible(mine(user, params.id), user.id).find((x) => x.id === params.mid);
  return messageJson(m || fail(404, 'message_not_found'));
});
function addMessage(chat, senderId, fields) {
  let at = Date.now();
  const tail = chat.messages[chat.messages.length - 1];
  if (tail && tail.createdAt >= iso(at)) at = Date.parse(tail.createdAt) + 1;
  const m = { id: newId(), chatId: chat.id, senderId, type: 'text', text: null, clientId: null, createdAt: iso(at), editedAt: null,
    attachments: [], reactions: {}, forwardedFrom: null, replyToId: null, deletedAt: null, ...fields };
  chat.messages.push(m);
  db.messages.set(m.id, m);
  for (const [id, x] of chat.members) {
    x.hidden = false;
    if (id !== senderId && bus.online.get(id)) x.deliveredAt = m.createdAt;
  }
  const sender = chat.members.get(senderId);
  if (sender) sender.readAt = m.createdAt;
  push(membersOf(chat), 'message:new', messageJson(m));
  return m;
}
route('POST', 'chats/:id/messages', ({ user, params, body }) => {
  const chat = mine(user, params.id);
  const clientId = str(body.clientId, 256);
  const again = clientId && chat.messages.find((m) => m.senderId === user.id && m.clientId === clientId);
  if (again) return messageJson(again);
  const peerId = peerOf(chat, user.id);
  need(peerId !== SYSTEM_ID && !(peerId && blocked(peerId, user.id)), 403, 'Отправка в этот чат недоступна');
  need(!chat.systemKey || ['admins', 'announcements'].includes(chat.systemKey) || chat.members.get(user.id).role !== 'member', 403, 'Писать в этот чат могут только модераторы');
  const text = typeof body.text === 'string' && body.text.length ? body.text.slice(0, 65535) : null;
  const attachments = Array.isArray(body.attachments) ? body.attachments.filter((a) => a && typeof a.url === 'string').slice(0, 100) : [];
  need(text || attachments.length, 400, 'Пустое сообщение');
  const reply = body.replyToId ? chat.messages.find((m) => m.id === body.replyToId) : null;
  return messageJson(addMessage(chat, user.id, { type: attachments.length ? 'media' : 'text', text, clientId: clientId || null,
    attachments, replyToId: reply ? reply.id : null, forwardedFrom: str(body.forwardedFrom, 480) || null }));
});
const ownMessage = (user, params) => {
  const chat = mine(user, params.id);
  const m = chat.messages.find((x) => x.id === params.mid && !x.deletedAt) || fail(404, 'message_not_found');
  return { chat, m };
};
route('PATCH', 'chats/:id/messages/:mid', ({ user, params, body }) => {
  const { chat, m } = ownMessage(user, params);
  need(m.senderId === user.id && m.type !== 'call', 403, 'Можно править только свои сообщения');
  need(typeof body.text === 'string' && (body.text.trim() || m.attachments.length), 400, 'Пустое сообщение');
  m.text = body.text.slice(0, 65535) || null;
  m.editedAt = iso();
  push(membersOf(chat), 'message:edited', messageJson(m));
  return messageJson(m);
});
route('DELETE', 'chats/:id/messages/:mid', ({ user, params }) => {
  const { chat, m } = ownMessage(user, params);
  need(m.senderId === user.id || chat.members.get(user.id).role !== 'member', 403, 'Нельзя удалить чужое сообщение');
  m.deletedAt = iso();
  chat.pins = chat.pins.filter((p) => p.messageId !== m.id);
  db.messages.delete(m.id);
  push(membersOf(chat), 'message:deleted', { chatId: chat.id, id: m.id, messageId: m.id });
});
route('POST', 'chats/:id/messages/:mid/listened', ({ user, params }) => {
  const { chat, m } = ownMessage(user, params);
  for (const a of m.attachments) if (a.kind === 'audio' && !(a.listenedBy || []).includes(user.id)) a.listenedBy = [...(a.listenedBy || []), user.id];
  push(membersOf(chat), 'message:listened', { chatId: chat.id, id: m.id, messageId: m.id, userId: user.id, attachments: m.attachments });
  return messageJson(m);
});
route('POST', 'chats/:id/messages/:mid/react', ({ user, params, body }) => {
  const { chat, m } = ownMessage(user, params);
  const emoji = str(body.emoji, 64);
  need(emoji, 400, 'emoji_required');
  const had = (m.reactions[emoji] || []).includes(user.id);
  for (const k of Object.keys(m.reactions)) {
    m.reactions[k] = m.reactions[k].filter((id) => id !== user.id);
    if (!m.reactions[k].length) delete m.reactions[k];
  }
  if (!had) m.reactions[emoji] = [...(m.reactions[emoji] || []), user.id];
  const reactions = messageJson(m).reactions;
  push(membersOf(chat), 'message:reaction', { chatId: chat.id, id: m.id, messageId: m.id, userId: user.id, reactions });
  return { chatId: chat.id, id: m.id, reactions };
});
route('GET', 'chats/:id/messages/:mid/info', ({ user, params }) => {
  const { chat, m } = ownMessage(user, params);
  return { direct: chat.type === 'direct', members: [...chat.members.entries()].filter(([id]) => id !== m.senderId).map(([id, x]) => ({
    userId: id, name: fullName(db.users.get(id)), avatarUrl: db.users.get(id)?.avatarUrl || null,
    readAt: x.readAt && x.readAt >= m.createdAt ? x.readAt : null,
    deliveredAt: x.deliveredAt && x.deliveredAt >= m.createdAt ? x.deliveredAt : null })) };
});

// Pins: at most three, each with an expiry; the list goes out with message:pinned / message:unpinned.
const pinsOf = (chat) => {
  const now = iso();
  chat.pins = chat.pins.filter((p) => !p.pinnedUntil || p.pinnedUntil > now);
  return chat.pins.map((p) => db.messages.get(p.messageId)).filter(Boolean).map(messageJson)
    .map((j) => ({ ...j, pinnedByName: fullName(db.users.get(j.pinnedById)) }));
};
route('GET', 'chats/:id/pins', ({ user, params }) => pinsOf(mine(user, params.id)));
route('POST', 'chats/:id/messages/:mid/pin', ({ user, params, body }) => {
  const { chat, m } = ownMessage(user, params);
  const hours = Math.trunc(Number(body.hours));
  need(hours > 0 && hours <= 24 * 366, 400, 'hours_required');
  chat.pins = chat.pins.filter((p) => p.messageId !== m.id);
  chat.pins.unshift({ messageId: m.id, pinnedAt: iso(), pinnedUntil: iso(Date.now() + hours * 3_600_000), pinnedById: user.id });
  chat.pins = chat.pins.slice(0, 3);
  const pins = pinsOf(chat);
  push(membersOf(chat), 'message:pinned', { chatId: chat.id, messageId: m.id, pins });
  return { pins };
});
route('DELETE', 'chats/:id/messages/:mid/pin', ({ user, params }) => {
  const chat = mine(user, params.id);
  chat.pins = chat.pins.filter((p) => p.messageId !== params.mid);
  const pins = pinsOf(chat);
  push(membersOf(chat), 'message:unpinned', { chatId: chat.id, messageId: params.mid, pins });
  return { pins };
});

// Search over the caller's chats.
function hit(chat, m, userId) {
  const j = chatJson(chat, userId);
  const s = db.users.get(m.senderId);
  return { id: m.id, chatId: chat.id, chatType: chat.type, chatTitle: j.title, chatAvatarUrl: j.avatarUrl, peerId: j.peerId,
    systemKey: chat.systemKey, isSelf: chat.isSelf, canCall: j.canCall, senderId: m.senderId, senderName: s ? fullName(s) : '',
    senderAvatarUrl: s ? s.avatarUrl : null, text: m.text, createdAt: m.createdAt };
}
function categories(m) {
  const out = new Set();
  if (/https?:\/\//i.test(m.text || '')) out.add('link');
  for (const a of m.attachments) {
    const gif = /gif/i.test(a.mime || '') || a.kind === 'gif';
    out.add(gif ? 'gif' : { image: 'photo', video: 'video', audio: 'audio', file: 'document' }[a.kind] || 'document');
  }
  return [...out];
}
function searchAll(user, q, chatId, before, limit, category) {
  const needle = String(q || '').trim().toLowerCase();
  const found = [];
  for (const chat of db.chats.values()) {
    if (!chat.members.has(user.id) || (chatId && chat.id !== chatId)) continue;
    for (const m of visible(chat, user.id)) {
      const names = m.attachments.map((a) => a.name || '').join(' ');
      if (needle && !`${m.text || ''} ${names}`.toLowerCase().includes(needle)) continue;
      if (category && !categories(m).includes(category)) continue;
      found.push({ chat, m, createdAt: m.createdAt });
    }
  }
  return pageBefore(found, before, limit);
}
route('GET', 'chats/search', ({ user, query }) => {
  const { page, next } = searchAll(user, query.q, query.chatId, query.before, Math.min(Number(query.limit) || 30, 100));
  return { items: page.map((x) => hit(x.chat, x.m, user.id)), nextBefore: next };
});
route('GET', 'chats/search-global', ({ user, query }) => {
  const { page, next } = searchAll(user, query.q, null, query.cursor, 30, query.category);
  return { scope: 'chat-messages', items: page.map((x) => ({ ...hit(x.chat, x.m, user.id), categories: categories(x.m) })),
    nextCursor: next, scanIncomplete: false };
});

// Uploads: one multipart request, or the resumable protocol of core/runtime (256 KiB chunks).
route('POST', 'chats/upload', ({ body }) => storeFile(body.files[0]));
const CHUNK = 256 * 1024;
const session = (user, id) => {
  const s = db.runtimeUploads.get(id);
  need(s && s.userId === user.id, 404, 'upload_not_found');
  return s;
};
const status = (s) => ({ id: s.id, offset: s.offset, chunkSize: CHUNK, size: s.size, ...(s.result ? { result: s.result } : {}) });
route('POST', 'runtime/uploads', ({ user, body }) => {
  const key = `${user.id}|${body.clientKey}`;
  const old = [...db.runtimeUploads.values()].find((s) => s.key === key);
  if (old) return status(old);
  const size = Number(body.size);
  const max = body.purpose === 'statuses' ? 30 << 20 : 25 << 20;
  need(str(body.clientKey) && Number.isSafeInteger(size) && size > 0 && size <= max && /^[0-9a-f]{64}$/.test(body.sha256 || ''), 400, 'invalid_upload');
  const s = { id: newId(), key, userId: user.id, name: str(body.name, 255) || 'file', mime: str(body.mime, 128) || 'application/octet-stream',
    size, sha256: body.sha256, purpose: body.purpose, offset: 0, parts: [], result: null };
  db.runtimeUploads.set(s.id, s);
  return status(s);
});
route('GET', 'runtime/uploads/:id', ({ user, params }) => status(session(user, params.id)));
route('POST', 'runtime/uploads/:id/chunk', ({ user, params, query, body }) => {
  const s = session(user, params.id);
  const data = body.files && body.files[0] ? body.files[0].data : Buffer.alloc(0);
  need(!s.result && Number(query.offset) === s.offset, 409, 'offset_mismatch');
  need(data.length === Math.min(CHUNK, s.size - s.offset) && data.length > 0, 400, 'invalid_chunk');
  s.parts.push(data);
  s.offset += data.length;
  return status(s);
});
route('POST', 'runtime/uploads/:id/complete', ({ user, params }) => {
  const s = session(user, params.id);
  if (s.result) return s.result;
  need(s.offset === s.size, 409, 'upload_incomplete');
  const data = Buffer.concat(s.parts);
  need(crypto.createHash('sha256').update(data).digest('hex') === s.sha256, 422, 'checksum_mismatch');
  const { purpose, ...item } = storeFile({ name: s.name, mime: s.mime, data });
  s.result = item;
  s.parts = [];
  return item;
});
route('DELETE', 'runtime/uploads/:id', ({ user, params }) => { db.runtimeUploads.delete(session(user, params.id).id); });

// Calls log, filled by the socket relay in realtime.js.
function callEntry(call, userId) {
  const chat = db.chats.get(call.chatId);
  const caller = db.users.get(call.initiatorId);
  const j = chat && chat.members.has(userId) ? chatJson(chat, userId) : {};
  const outgoing = call.initiatorId === userId;
  const missed = outgoing ? !call.answeredAt : !call.joined.has(userId);
  return { id: call.id, chatId: call.chatId, chatType: chat ? chat.type : 'group', chatTitle: j.title || null, chatAvatarUrl: j.avatarUrl || null,
    peerId: j.peerId || null, systemKey: chat ? chat.systemKey : null, direction: outgoing ? 'outgoing' : 'incoming',
    callerId: call.initiatorId, callerName: fullName(caller), callerAvatarUrl: caller ? caller.avatarUrl : null,
    status: missed ? 'missed' : 'answered', durationSec: call.answeredAt && call.endedAt ? Math.round((Date.parse(call.endedAt) - Date.parse(call.answeredAt)) / 1000) : 0,
    video: call.video, createdAt: call.startedAt };
}
const callsOf = (userId) => [...db.calls.values()].filter((c) => c.endedAt && (c.initiatorId === userId || c.invited.has(userId) || c.joined.has(userId)));
const missedUnseen = (user) => callsOf(user.id).filter((c) => c.initiatorId !== user.id && !c.joined.has(user.id) && !c.declined?.has(user.id) && (!user.callsSeenAt || c.startedAt > user.callsSeenAt)).length;
route('GET', 'calls/history', ({ user, query }) => {
  const { page, next } = pageBefore(callsOf(user.id), query.before, Math.min(Number(query.limit) || 30, 100), (c) => c.startedAt);
  if (!query.before) user.callsSeenAt = iso();
  return { items: page.map((c) => callEntry(c, user.id)), nextBefore: next, missedUnseen: missedUnseen(user) };
});
route('GET', 'calls/missed', ({ user }) => ({ missedUnseen: missedUnseen(user) }));
// No relay of this server's own: an empty list makes the client keep its built-in ICE servers.
route('GET', 'calls/ice', () => ({ iceServers: [] }));

// Chat games stand-in: parties keep players, turns, a revision and the moves the client posts.
const KINDS = { gomoku: [2, 2], backgammon: [2, 2], durak: [2, 6] };
function gameJson(g, userId) {
  const i = g.playerIds.indexOf(userId);
  // Durak: each viewer sees only their own hand and the size of the deck.
  const { hands, deck, ...board } = g.board;
  if (hands) Object.assign(board, { hand: hands[i] || [], deckCount: deck.length });
  return { ...g, board, viewerIndex: i < 0 ? null : i, players: g.playerIds.map((id) => ({ id, name: fullName(db.users.get(id)) })) };
}
// Durak board as DurakTable reads it: a shuffled 36-card deal, then the posted cards moved between hand and table.
function deal(g) {
  const deck = [...'CDHS'].flatMap((s) => ['6', '7', '8', '9', '10', 'J', 'Q', 'K', 'A'].map((r) => r + s)).sort(() => Math.random() - 0.5);
  const hands = g.playerIds.map(() => deck.splice(0, 6));
  Object.assign(g.board, { trump: deck[0].slice(-1), trumpCard: deck[0], deck, hands, table: [], phase: 'attack', attackerIndex: 0, defenderIndex: 1 });
}
function durakMove(b, i, m) {
  const hand = b.hands[i];
  const play = (c) => hand.includes(c) && hand.splice(hand.indexOf(c), 1);
  const cards = m.type === 'attack' ? (m.cards || []).filter(play) : [];
  need(m.type !== 'attack' || cards.length, 409, 'Таких карт нет на руке');
  if (cards.length) { cards.forEach((c) => b.table.push({ attack: c, defense: null })); b.phase = 'throw'; }
  const open = m.type === 'defend' && b.table.find((p) => p.attack === m.target && !p.defense);
  if (open && play(m.card)) open.defense = m.card;
  if (m.type === 'take') hand.push(...b.table.flatMap((p) => [p.attack, p.defense].filter(Boolean)));
  if (m.type === 'take' || m.type === 'done') Object.assign(b, { table: [], phase: 'attack' });
}
// Long backgammon (nardy) board as BackgammonTable reads it: points 1..24, light checkers positive
// starting on 24, dark negative on 1, each moving towards the other's start (dark sees the board the
// other way round: its own point p is 25 - p); the server's dice and the moves they allow onto points
// the other side does not hold.
function setUp(g) {
  const points = Array(24).fill(0);
  Object.assign(points, { 23: 15, 0: -15 });
  Object.assign(g.board, { points, borneOff: [0, 0], phase: 'roll', lastRoll: null, remainingDice: [], legalMoves: [] });
}
const turned = (i, p) => (i ? 25 - p : p);
function legalMoves(b, i) {
  const sign = i ? -1 : 1;
  const own = b.points.map((n, k) => k + 1).filter((p) => b.points[p - 1] * sign > 0);
  const home = own.every((p) => turned(i, p) <= 6);
  return [...new Set(b.remainingDice)].flatMap((die) => own.map((from) => {
    const step = turned(i, from) - die;
    const to = step >= 1 ? turned(i, step) : null;
    return to ? (b.points[to - 1] * sign >= 0 ? { from, to, die } : null) : home ? { from, to: null, die } : null;
  }).filter(Boolean));
}
function backgammonMove(g, i, m) {
  const b = g.board;
  if (m.type === 'roll') {
    need(b.phase === 'roll', 409, 'Кости уже брошены');
    const dice = [1, 2].map(() => 1 + Math.floor(Math.random() * 6));
    Object.assign(b, { lastRoll: { dice, playerIndex: i }, remainingDice: dice[0] === dice[1] ? [...dice, ...dice] : [...dice], phase: 'move' });
  } else {
    const move = b.legalMoves.find((x) => x.from === m.from && x.to === m.to && x.die === m.die) || fail(409, 'Такого хода нет');
    b.points[move.from - 1] -= i ? -1 : 1;
    if (move.to) b.points[move.to - 1] += i ? -1 : 1; else b.borneOff[i]++;
    b.remainingDice.splice(b.remainingDice.indexOf(move.die), 1);
  }
  b.legalMoves = legalMoves(b, i);
  if (b.borneOff[i] === 15) {
    Object.assign(b, { phase: 'finished', legalMoves: [] });
    Object.assign(g, { status: 'finished', winnerIndex: i });
  } else if (!b.legalMoves.length) {
    if (m.type === 'roll') b.lastRoll.passed = true;
    Object.assign(b, { phase: 'roll', remainingDice: [] });
    g.turnIndex = 1 - i;
  }
}
const gameChanged = (chat, g) => push(membersOf(chat), 'chat:gameChanged', { chatId: chat.id, gameId: g.id, revision: g.revision });
route('GET', 'chats/:id/games', ({ user, params }) => {
  const chat = mine(user, params.id);
  return { kinds: Object.keys(KINDS), games: [...chat.games.values()].map((g) => gameJson(g, user.id)) };
});
route('POST', 'chats/:id/games', ({ user, params, body }) => {
  const chat = mine(user, params.id);
  const range = KINDS[body.kind] || fail(400, 'unknown_game');
  const g = { id: newId(), chatId: chat.id, kind: body.kind, status: 'waiting', hostUserId: user.id, playerIds: [user.id],
    minPlayers: range[0], maxPlayers: range[1], revision: 1, turnIndex: null, winnerIndex: null, finishReason: null,
    resignedIndex: null, board: { moves: [], cells: [] }, createdAt: iso() };
  chat.games.set(g.id, g);
  gameChanged(chat, g);
  return gameJson(g, user.id);
});
route('GET', 'chats/:id/games/:gid', ({ user, params }) => gameJson(mine(user, params.id).games.get(params.gid) || fail(404, 'game_not_found'), user.id));
route('POST', 'chats/:id/games/:gid/:action', ({ user, params, body }) => {
  const chat = mine(user, params.id);
  const g = chat.games.get(params.gid) || fail(404, 'game_not_found');
  need(Number(body.revision) === g.revision, 409, 'Партия уже изменилась');
  const i = g.playerIds.indexOf(user.id);
  const start = () => { g.status = 'active'; g.turnIndex = 0; if (g.kind === 'durak') deal(g); if (g.kind === 'backgammon') setUp(g); };
  switch (params.action) {
    case 'join':
      need(g.status === 'waiting' && i < 0 && g.playerIds.length < g.maxPlayers, 409, 'Мест нет');
      g.playerIds.push(user.id);
      if (g.playerIds.length === g.maxPlayers && g.kind !== 'durak') start();
      break;
    case 'leave':
      need(g.status === 'waiting' && i >= 0, 409, 'Нельзя выйти');
      g.playerIds.splice(i, 1);
      if (!g.playerIds.length) chat.games.delete(g.id); else if (g.hostUserId === user.id) g.hostUserId = g.playerIds[0];
      break;
    case 'start':
      need(g.status === 'waiting' && g.hostUserId === user.id && g.playerIds.length >= g.minPlayers, 409, 'Рано начинать');
      start();
      break;
    case 'moves':
      need(g.status === 'active' && i === g.turnIndex && body.move && typeof body.move === 'object', 409, 'Сейчас не ваш ход');
      if (g.board.hands) durakMove(g.board, i, body.move);
      if (g.board.points) backgammonMove(g, i, body.move);
      g.board.moves.push({ playerIndex: i, ...body.move });
      // The notebook board (gomoku) shows the placed marks as cells.
      if (Number.isInteger(body.move.x) && Number.isInteger(body.move.y)) g.board.cells.push({ x: body.move.x, y: body.move.y, player: i });
      // Durak: the defender answers an attack, the attacker plays every other move.
      if (g.board.hands) g.turnIndex = body.move.type === 'attack' ? g.board.defenderIndex : g.board.attackerIndex;
      else if (!g.board.points) g.turnIndex = (g.turnIndex + 1) % g.playerIds.length;
      break;
    case 'resign':
      need(g.status === 'active' && i >= 0, 409, 'Партия не идёт');
      Object.assign(g, { status: 'finished', finishReason: 'resigned', resignedIndex: i, winnerIndex: g.playerIds.length === 2 ? 1 - i : null });
      break;
    default: fail(400, 'unknown_action');
  }
  g.revision++;
  gameChanged(chat, g);
  return gameJson(g, user.id);
});

module.exports = { member, newChat, adminsChat, chatJson, messageJson, addMessage, mine, peerOf, markRead, membersOf, chatChanged, SYSTEM_ID };
