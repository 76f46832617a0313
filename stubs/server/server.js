// Stand-in for the app's server (http://203.0.113.10/erencms/), which no run or test may call.
// Node.js built-ins only. Start: node stubs/server/server.js --port 8080 --data stubs/server/data
// The app is served under /erencms/, images under /images/<file>; GET /erencms/_state shows what it holds.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const args = process.argv.slice(2);
const arg = (name, def) => { const i = args.indexOf(name); return i >= 0 && args[i + 1] ? args[i + 1] : def; };
const port = Number(arg('--port', 8080));
const dataDir = path.resolve(arg('--data', path.join(__dirname, 'data')));
const load = (file) => JSON.parse(fs.readFileSync(path.join(dataDir, file), 'utf8'));

const brands = load('brands.json');
const campaigns = load('campaigns.json');
const tips = load('tips.json');
const privateCampaigns = load('private-campaigns.json');
const transactions = load('transactions.json');
const state = { tokens: [], members: load('members.json'), messages: [], optIns: [], sms: [] };

// Dates of the data files and requests are dd-MM-yyyy.
const day = (s) => { const m = /^(\d\d)-(\d\d)-(\d{4})$/.exec(s || ''); return m ? Number(m[3] + m[2] + m[1]) : NaN; };
const escape = (s) => s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&apos;');
// Subscribe answers: {"result": "<entity-escaped XML>"}.
const xml = (inner) => ({ result: escape('<?xml version="1.0" encoding="utf-8"?><CEVAP>' + inner + '</CEVAP>') });
const refusal = (reason) => xml('<SONUC>0</SONUC><ACIKLAMA>' + reason + '</ACIKLAMA>');
const memberXml = (m) => xml('<SONUC>1</SONUC><MUSTERIID>' + m.id + '</MUSTERIID><CEPNO>' + m.phone + '</CEPNO><AD>' + m.name +
    '</AD><SOYAD>' + m.surname + '</SOYAD><DOGUMTARIHI>' + m.dateOfBirth + '</DOGUMTARIHI><EMAIL1>' + m.email +
    '</EMAIL1><KASIYERID>' + m.referralCode + '</KASIYERID>');
const blank = (v) => v === undefined || v === null || String(v).trim() === '';

function imageAddress(file, req, full) {
    if (!file) return file;
    return (full ? 'http://' + req.headers.host : '') + '/images/' + file;
}
function brandOut(b, req, full) {
    return b && Object.assign({}, b, { logo: imageAddress(b.logo, req, full), image: imageAddress(b.image, req, full), background: imageAddress(b.background, req, full) });
}
function campaignOut(c, req, full) {
    if (!c) return null;
    return Object.assign({}, c, { brand: brandOut(brands.find((b) => b.id === c.brand) || null, req, full), image: imageAddress(c.image, req, full) });
}

const routes = {
    'GET api/BrandsService/GetBrands': (q, req) => brands.map((b) => brandOut(b, req, q.useFullWebPath === 'true')),
    'GET api/CampaignService/GetCampaigns': (q, req) => campaigns.map((c) => campaignOut(c, req, q.useFullWebPath === 'true')),
    'GET api/TipService/GetTips': (q, req) => tips.map((t) => Object.assign({}, t, {
        campaign: campaignOut(campaigns.find((c) => c.id === t.campaign), req, q.useFullWebPath === 'true'),
        image: imageAddress(t.image, req, q.useFullWebPath === 'true')
    })),
    'GET api/NotificationService/SaveToken': (q) => {
        if (blank(q.value) || blank(q.type)) return [400, { Message: 'type and value are required' }];
        if (!state.tokens.some((t) => t.type === q.type && t.value === q.value)) state.tokens.push({ type: q.type, value: q.value });
        return true;
    },
    'POST api/Transactions/GetMore': (b) => {
        const from = day(b.startDate), to = day(b.endDate), page = Number(b.pageNumber), count = Number(b.count);
        if (isNaN(from) || isNaN(to) || !(page >= 0) || !(count > 0)) return [400, { Message: 'bad parameters' }];
        return transactions.filter((t) => t.customerId === String(b.customerId) && day(t.date) >= from && day(t.date) <= to)
            .sort((x, y) => day(y.date) - day(x.date)).slice(page * count, page * count + count)
            .map((t) => ({ name: t.name, date: t.date, moneySpent: t.moneySpent }));
    },
    'POST api/Email/Send': (m) => {
        if (['To', 'From', 'UserName', 'Subject', 'Body', 'UserPhone'].some((k) => blank(m[k]))) return '{result: false}';
        state.messages.push(m);
        console.log('E-MAIL to %s from %s (%s, %s)\nSubject: %s\n%s\n', m.To, m.From, m.UserName, m.UserPhone, m.Subject, m.Body);
        return '{result: true}';
    },
    'POST api/CampaignProxy/GetAll': (b) => privateCampaigns.filter((c) => c.kartNo === String(b.kartNo))
        .map((c) => ({ id: c.id, name: c.name, description: c.description, startDate: c.startDate, endDate: c.endDate })),
    'POST api/Subscribe/SendSms': (b) => {
        if (blank(b.phoneNumber) || blank(b.code)) return { result: escape('<Sonuc><Kod>1</Kod><Aciklama>Telefon numarası ve mesaj gerekli</Aciklama></Sonuc>') };
        state.sms.push({ phoneNumber: String(b.phoneNumber), code: String(b.code) });
        console.log('SMS to %s: %s', b.phoneNumber, b.code);
        return { result: escape('<Sonuc><Kod>0</Kod><Aciklama>OK</Aciklama></Sonuc>') };
    },
    'POST api/Subscribe/GetSubscription': (b) => {
        if (blank(b.PhoneNumber)) return refusal('Telefon numarası gerekli');
        const m = state.members.find((x) => x.phone === String(b.PhoneNumber));
        return m ? memberXml(m) : xml('<SONUC>0</SONUC><DURUM>1621</DURUM>');
    },
    'POST api/Subscribe/GetSubscriptionByCustomerId': (b) => {
        const m = state.members.find((x) => x.id === String(b.customerId));
        return m ? memberXml(m) : refusal('Müşteri bulunamadı');
    },
    'POST api/Subscribe/CreateSubscription': (b) => {
        if (['Udid', 'Name', 'Surname', 'PhoneNumber', 'DateOfBirth'].some((k) => blank(b[k]))) return refusal('Eksik bilgi');
        if (isNaN(day(b.DateOfBirth))) return refusal('Doğum tarihi geçersiz');
        if (state.members.some((x) => x.phone === b.PhoneNumber && x.id !== b.Udid)) return refusal('Bu telefon numarası başka bir üyeye kayıtlı');
        let m = state.members.find((x) => x.id === b.Udid);
        if (!m) state.members.push(m = { id: b.Udid, points: 0 });
        Object.assign(m, { phone: b.PhoneNumber, name: b.Name, surname: b.Surname, dateOfBirth: b.DateOfBirth, email: b.Email || '', referralCode: b.ReferalCode || '' });
        return memberXml(m);
    },
    'POST api/Subscribe/GetPuan': (b) => {
        const m = state.members.find((x) => x.id === String(b.kartNo));
        return { result: m ? Number(m.points).toFixed(2).replace('.', ',') : null };
    },
    'POST api/Subscribe/SubscribeToNotifications': (b) => {
        // options: ":isyeriKod:*channel*address*flag*name*surname", segments joined by "|"; channel 1 SMS, 2 e-mail.
        const segments = String(b.options || '').split('|').map((s) => s.split('*'));
        if (blank(b.options) || segments.some((s) => s.length !== 6 || (s[1] !== '1' && s[1] !== '2') || (s[3] !== '0' && s[3] !== '1') || (s[1] === '1' && !s[2])))
            return refusal('Geçersiz seçenekler');
        for (const [, channel, address, flag, name, surname] of segments) {
            if (!address) continue;
            const kind = channel === '1' ? 'sms' : 'email';
            state.optIns = state.optIns.filter((o) => !(o.channel === kind && o.address === address));
            state.optIns.push({ channel: kind, address, optIn: flag === '1', name, surname });
        }
        return xml('<SONUC>1</SONUC>');
    },
    'GET _state': () => state
};

function sendFile(res, file) {
    fs.readFile(path.join(dataDir, 'images', path.basename(file)), (err, data) => {
        if (err) return send(res, 404, { Message: 'no such image' });
        res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': data.length });
        res.end(data);
    });
}
function send(res, status, body) {
    const data = Buffer.from(JSON.stringify(body), 'utf8');
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
    res.end(data);
}
function parseBody(req, text) {
    const boundary = /boundary=([^;]+)/.exec(req.headers['content-type'] || '');
    if (!boundary) return JSON.parse(text || '{}');
    const part = text.split('--' + boundary[1]).find((p) => /name="jsonObj"/.test(p));
    return JSON.parse(part.slice(part.indexOf('\r\n\r\n') + 4).replace(/\r\n$/, ''));
}

http.createServer((req, res) => {
    const url = new URL(req.url, 'http://localhost');
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        if (req.method === 'GET' && url.pathname.startsWith('/images/')) return sendFile(res, decodeURIComponent(url.pathname.slice(8)));
        if (!url.pathname.startsWith('/erencms/')) return send(res, 404, { Message: 'not found' });
        const name = url.pathname.slice(9);
        const image = /^api\/CampaignProxy\/Image\/(\d+)$/.exec(name);
        if (req.method === 'GET' && image) {
            const c = privateCampaigns.find((x) => x.id === Number(image[1]));
            return c ? sendFile(res, c.image) : send(res, 404, { Message: 'no such campaign' });
        }
        const route = routes[req.method + ' ' + name];
        if (!route) return send(res, 404, { Message: 'not found' });
        let input;
        try {
            input = req.method === 'GET' ? Object.fromEntries(url.searchParams) : parseBody(req, Buffer.concat(chunks).toString('utf8'));
        } catch (e) {
            return send(res, 400, { Message: 'bad request body' });
        }
        const out = route(input || {}, req);
        return Array.isArray(out) && typeof out[0] === 'number' ? send(res, out[0], out[1]) : send(res, 200, out);
    });
}).listen(port, () => console.log('Stand-in server on http://localhost:%d/erencms/ with data %s', port, dataDir));
