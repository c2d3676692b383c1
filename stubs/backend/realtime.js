// Socket.io side of the replacement server (see server.js): handshake, presence, typing and read
// marks, and the call relay between the connected members of a chat room. No media server: a join
// gets a mesh topology and every call:sfu136 command is answered "closed / unavailable136".
'use strict';
const { db, newId, iso, fullName, verifyAccess, blocked, bus, push, pushPresence } = require('./core');
const chats = require('./chats');

const RING_MS = 45_000;
const rooms = new Map(); // room (chat id) -> active call
const callIdentity = (userId, extra = {}) => ({ userId, name: fullName(db.users.get(userId)), avatarUrl: db.users.get(userId)?.avatarUrl || null, ...extra });

function ring(call, userIds, by) {
  const caller = db.users.get(by);
  for (const id of userIds) {
    if (id === by || call.joined.has(id) || blocked(id, by) || !db.users.get(id)?.isActive) continue;
    call.invited.add(id);
    call.ringing.set(id, Date.now());
    const busy = [...rooms.values()].some((c) => c !== call && c.present.has(id));
    push([id], 'call:ongoing', { chatId: call.room, roomId: call.room, callId: call.id, by, name: fullName(caller),
      callerAvatarUrl: caller.avatarUrl, video: call.video, waiting: busy });
    setTimeout(() => stopRinging(call, id), RING_MS);
  }
  push([...call.present.keys()], 'call:invited', { room: call.room, callId: call.id, invited: invitedList(call) });
}
const invitedList = (call) => [...call.ringing.entries()].map(([id, at]) =>
  callIdentity(id, { remainingMs: Math.max(0, RING_MS - (Date.now() - at)), inviteRevision: call.revision }));
function stopRinging(call, id) {
  if (!call.ringing.delete(id)) return;
  push([id], 'call:cancelled', { chatId: call.room, roomId: call.room, callId: call.id });
  push([...call.present.keys()], 'call:invited', { room: call.room, callId: call.id, invited: invitedList(call) });
  if (!call.answeredAt && !call.ringing.size) end(call, 'timeout');
}
// Ends a call: the ringing stop, those still in the room hear call:ended, and the chat gets a call record.
function end(call, reason) {
  if (call.endedAt) return;
  call.endedAt = iso();
  rooms.delete(call.room);
  for (const id of [...call.ringing.keys()]) { call.ringing.delete(id); push([id], 'call:cancelled', { chatId: call.room, roomId: call.room, callId: call.id }); }
  push([...call.present.keys()], 'call:ended', { room: call.room, callId: call.id, reason });
  call.present.clear();
  const chat = db.chats.get(call.room);
  const durationSec = call.answeredAt ? Math.round((Date.parse(call.endedAt) - Date.parse(call.answeredAt)) / 1000) : 0;
  if (chat) chats.addMessage(chat, call.initiatorId, { type: 'call', call: { status: call.answeredAt ? 'answered' : 'missed', durationSec, video: call.video } });
}
function leave(call, userId, reason = 'left') {
  if (!call || !call.present.delete(userId)) return;
  push([...call.present.keys()], 'call:peer-left', { room: call.room, callId: call.id, userId, reason });
  const direct = db.chats.get(call.room)?.type === 'direct';
  if (!call.present.size || (direct && call.answeredAt && call.present.size < 2)) end(call, reason);
}

function join(socket, user, data, selected) {
  const room = String(data && data.room || '');
  const chat = db.chats.get(room);
  let call = rooms.get(room);
  const guest = call && call.guests.has(user.id);
  const reject = (reason) => socket.emit('call:rejected', { room, reason, names: [], all: true });
  if (!chat || !(chat.members.has(user.id) || guest) || chat.isSelf || chats.peerOf(chat, user.id) === chats.SYSTEM_ID) return reject('denied');
  const here = call && call.present.get(user.id);
  if (here && here.sid !== socket.id && socket.nsp.sockets.has(here.sid)) return reject('mine');
  const fresh = !call;
  if (fresh) {
    call = { id: newId(), room, chatId: room, video: data.video === true, initiatorId: user.id, startedAt: iso(), answeredAt: null, endedAt: null,
      joined: new Set(), present: new Map(), invited: new Set(), ringing: new Map(), guests: new Set(), merges: new Map(), revision: 1 };
    rooms.set(room, call);
    db.calls.set(call.id, call);
  }
  const peers = [...call.present.keys()].filter((id) => id !== user.id);
  call.present.set(user.id, { video: data.video === true, sid: socket.id });
  call.joined.add(user.id);
  // The user's other sockets stop ringing; this one answered.
  if (call.ringing.delete(user.id)) socket.to('u:' + user.id).emit('call:cancelled', { chatId: room, roomId: room, callId: call.id, answeredElsewhere: true });
  if (!fresh && user.id !== call.initiatorId && !call.answeredAt) call.answeredAt = iso();
  // A new call rings first, so that its join answer lists whom it rings.
  if (fresh) ring(call, selected ? (data.inviteUserIds || []).filter((id) => chat.members.has(id)) : chats.membersOf(chat), user.id);
  socket.emit('call:joined', { room, callId: call.id, initiatorId: call.initiatorId, video: call.video,
    conference: chat.type !== 'direct' || call.guests.size > 0, conferenceControls: data.conferenceControls === 1,
    canModerate: call.initiatorId === user.id || (chat.members.get(user.id)?.role || 'member') !== 'member',
    peers: peers.map((id) => callIdentity(id, { video: call.present.get(id).video })), invited: invitedList(call),
    ...(data.sfu136 ? { sfu136: { v: 1, kind: 'mesh', callId: call.id, generation: 1, clientJoinAttemptId: data.clientJoinAttemptId } } : {}) });
  if (data.sfu136 && data.requireSFU136) socket.emit('call:sfu136', { v: 1, room, callId: call.id, clientJoinAttemptId: data.clientJoinAttemptId, generation: 1, event: 'closed', code: 'unavailable136' });
  push(peers, 'call:peer-joined', { room, callId: call.id, ...callIdentity(user.id, { video: data.video === true }) });
}

function attach(io) {
  io.on('connection', (socket) => {
    const auth = socket.handshake.auth || {};
    const user = verifyAccess(auth.token);
    if (!user) {
      socket.emit('unauthorized', { message: 'invalid_token' });
      socket.disconnect(true);
      return;
    }
    socket.join('u:' + user.id);
    bus.online.set(user.id, (bus.online.get(user.id) || 0) + 1);
    user.active = !(auth.client && auth.client.presence === false);
    socket.emit('ready', { userId: user.id, callMerge: 1 });
    const now = iso();
    for (const chat of db.chats.values()) if (chat.members.has(user.id)) chat.members.get(user.id).deliveredAt = now;
    pushPresence(user.id);

    const member = (d) => {
      const chat = d && db.chats.get(d.chatId);
      return chat && chat.members.has(user.id) ? chat : null;
    };
    const inCall = (d) => {
      const call = d && rooms.get(d.room);
      return call && call.present.has(user.id) ? call : null;
    };
    socket.on('presence:state', (d) => {
      // Going inactive stamps the last-seen time, so it tells when the person was last active.
      const active = !(d && d.active === false);
      if (user.active && !active) user.lastSeenAt = iso();
      user.active = active;
      pushPresence(user.id);
    });
    socket.on('chat:typing', (d) => {
      const chat = member(d);
      if (chat) push(chats.membersOf(chat).filter((id) => id !== user.id), 'chat:typing',
        { chatId: chat.id, userId: user.id, name: d.name || user.firstName, typing: d.typing !== false });
    });
    socket.on('chat:read', (d) => { const chat = member(d); if (chat) chats.markRead(user, chat); });

    socket.on('call:join', (d) => join(socket, user, d || {}, false));
    socket.on('call:join-selected', (d) => join(socket, user, d || {}, true));
    socket.on('call:invite', (d) => {
      const call = inCall(d);
      if (!call) return;
      call.revision++;
      // Someone from outside the chat joins this call as its guest.
      for (const id of d.userIds || []) if (!db.chats.get(call.room).members.has(id)) call.guests.add(id);
      ring(call, d.userIds || [], user.id);
    });
    socket.on('call:signal', (d) => {
      const call = d && rooms.get(d.room);
      if (call && call.present.has(user.id) && (call.present.has(d.to) || call.ringing.has(d.to))) {
        push([d.to], 'call:signal', { room: call.room, callId: call.id, from: user.id, data: d.data });
      }
    });
    socket.on('call:leave', (d) => leave(inCall(d), user.id));
    socket.on('call:decline', (d) => {
      const call = d && rooms.get(d.room);
      if (!call || (d.callId && d.callId !== call.id)) return;
      if (d.reason === 'declined') call.declined = (call.declined || new Set()).add(user.id);
      call.ringing.delete(user.id);
      push([user.id], 'call:cancelled', { chatId: call.room, roomId: call.room, callId: call.id });
      if (d.reason === 'declined') push([...call.present.keys()], 'call:invite-declined', { room: call.room, callId: call.id, userId: user.id, inviteRevision: call.revision });
      if (!call.answeredAt && !call.ringing.size) end(call, 'declined');
    });
    socket.on('call:moderate', (d) => {
      const call = inCall(d);
      const chat = call && db.chats.get(call.room);
      if (!call) return;
      const error = (reason) => socket.emit('call:moderate-error', { room: call.room, callId: call.id, userId: d.userId, reason });
      if (d.callId !== call.id || !call.present.has(d.userId)) return error('not_in_call');
      if (call.initiatorId !== user.id && (chat.members.get(user.id)?.role || 'member') === 'member') return error('forbidden');
      push([d.userId], 'call:moderated', { room: call.room, callId: call.id, action: d.action, by: user.id });
      if (d.action === 'kick') leave(call, d.userId, 'kicked');
    });
    // Merge: the requester holds the target call and has the caller of the source call ringing.
    socket.on('call:merge-request', (ctx) => {
      const target = rooms.get(ctx && ctx.targetRoom);
      const source = rooms.get(ctx && ctx.sourceRoom);
      const ok = target && target.id === ctx.targetCallId && target.present.has(user.id) && source && source.id === ctx.sourceCallId &&
        source.initiatorId === ctx.callerId && source.present.has(ctx.callerId) && source.ringing.has(user.id);
      if (!ok) { socket.emit('call:merge-result', { ...ctx, status: 'failed', reason: 'unavailable' }); return; }
      target.merges.set(ctx.requestId, user.id);
      target.guests.add(ctx.callerId);
      push([ctx.callerId], 'call:merge-offer', { ...ctx, video: source.video });
    });
    socket.on('call:merge-ready', (ctx) => {
      const target = rooms.get(ctx && ctx.targetRoom);
      const requester = target && target.merges.get(ctx.requestId);
      if (!requester || user.id !== ctx.callerId || !target.present.has(user.id)) return;
      target.merges.delete(ctx.requestId);
      db.calls.get(ctx.sourceCallId)?.joined.add(requester);
      push([requester, user.id], 'call:merge-complete', { ...ctx });
    });
    socket.on('call:sfu136', (d) => {
      if (!d || typeof d !== 'object') return;
      socket.emit('call:sfu136', { v: 1, room: d.room, callId: d.callId, clientJoinAttemptId: d.clientJoinAttemptId, generation: d.generation,
        event: 'closed', code: 'unavailable136', ...(d.requestId ? { requestId: d.requestId } : {}) });
    });

    socket.on('disconnect', () => {
      const left = (bus.online.get(user.id) || 1) - 1;
      bus.online.set(user.id, left);
      if (left > 0) return;
      if (user.active !== false) user.lastSeenAt = iso();
      for (const call of [...rooms.values()]) leave(call, user.id, 'disconnected');
      pushPresence(user.id);
    });
  });
}

module.exports = { attach };
