#!/usr/bin/env python3
"""Stand-in for the broker's trading gateway, which can't be had here.

Speaks the project's wire format (one JSON object a line, see ../shared/DESIGN.md) on 127.0.0.1 and
computes every answer from the requests and the accounts in accounts.json: sessions, login challenges,
orders, cash, holdings. Prints `port N` first, then `OTP <login id> <code>` for each two-factor code
(the text message stand-in) and `HEARTBEAT <session id> <count>` for each heartbeat.
Run: python3 stubs/gateway.py [port]   (0 or none: any free port)
"""
import hashlib, json, os, random, socketserver, sys, threading, time, urllib.parse

ERRORS = {20: 'Not logged in', 30: 'Unknown order', 31: 'Order not open', 32: 'Invalid order',
          33: 'Not enough cash', 34: 'Not enough holdings', 72: 'Wrong login id or password',
          73: 'Wrong two-factor code', 130: 'No positions'}
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'accounts.json'), encoding='utf-8') as f:
    DATA = json.load(f)
ACCOUNTS = {a['login_id']: a for a in DATA['accounts']}
ORDERS = []  # every order booked, each a dict of tags plus its account's login id
HEARTBEATS = {}
LOCK = threading.Lock()


class GatewayError(Exception):
    pass


def encode(secret, data, code, rounds):
    h = secret
    for _ in range(rounds):
        h = hashlib.sha256((code + data + h).encode('utf-8')).hexdigest()
    return h


def say(line):
    print(line, flush=True)


class Connection(socketserver.StreamRequestHandler):
    """One client: its session, its account once the password is right, and whether it may trade."""

    def handle(self):
        self.session = self.account = self.login_id = self.challenge = self.otp = None
        self.verified = False
        for line in self.rfile:
            request = json.loads(line)
            reply = {'type': request['type'], 'seq': request['seq'], 'fields': {}, 'rows': []}
            try:
                with LOCK:
                    getattr(self, 'do_%d' % request['type'], self.do_other)(request['fields'], reply)
            except GatewayError as e:
                code = e.args[0]
                reply['fields'] = {'10': str(code), '11': ERRORS[code]}
            self.wfile.write((json.dumps(reply) + '\n').encode('utf-8'))

    def need(self, verified=True):
        if self.account is None or (verified and not self.verified):
            raise GatewayError(20)
        return self.account

    def new_challenge(self, reply):
        self.challenge = ('%06d' % random.randrange(10 ** 6), os.urandom(8).hex())
        reply['fields'] = {'60': self.challenge[0], '61': self.challenge[1]}

    def check(self, secret, answer):
        if self.challenge is None or answer != encode(secret, self.challenge[1], self.challenge[0], 2):
            raise GatewayError(72)
        self.challenge = None

    def login_reply(self, account, reply):
        reply['fields'] = {'54': self.session, '0': account['account_code'], '62': account['client_name'],
                           '63': account['user_id'], '64': urllib.parse.quote(account['user_name'])}
        reply['fields'].update(account.get('reminder', {}))

    def new_otp(self, account):
        self.otp = '%06d' % random.randrange(10 ** 6)
        say('OTP %s %s' % (account['login_id'], self.otp))

    def do_other(self, fields, reply):
        pass

    def do_515(self, fields, reply):
        self.session = os.urandom(8).hex()
        self.account, self.verified = None, False
        reply['fields'] = {'54': self.session}

    def do_516(self, fields, reply):
        if fields.get('0') not in ACCOUNTS:
            raise GatewayError(72)
        self.login_id = fields['0']
        self.new_challenge(reply)

    def do_500(self, fields, reply):
        if self.login_id is None:
            raise GatewayError(72)
        account = ACCOUNTS[self.login_id]
        self.check(account['password'], fields.get('55'))
        self.account = account
        self.login_reply(account, reply)

    def do_523(self, fields, reply):
        self.need(False)
        self.new_challenge(reply)

    def do_524(self, fields, reply):
        account = self.need(False)
        self.check(account['second_password'], fields.get('55'))
        self.verified = not account.get('two_factor')
        if not self.verified:
            self.new_otp(account)
        self.login_reply(account, reply)

    def do_517(self, fields, reply):
        account = self.need(False)
        if self.otp is None or fields.get('57') != self.otp:
            raise GatewayError(73)
        self.verified, self.otp = True, None
        self.login_reply(account, reply)

    def do_518(self, fields, reply):
        account = self.need(False)
        account['reminder_option'] = fields.get('70')
        account.pop('reminder', None)

    def do_519(self, fields, reply):
        self.new_otp(self.need(False))

    do_520 = do_519

    def orders(self):
        return [o for o in ORDERS if o['login_id'] == self.account['login_id']]

    def order(self, fields):
        self.need()
        for o in self.orders():
            if o['100'] == fields.get('100'):
                return o
        raise GatewayError(30)

    def open_order(self, fields):
        o = self.order(fields)
        if o['104'] != 'Q':
            raise GatewayError(31)
        return o

    def available(self):
        balance = next(iter(self.account['cash'].values()))
        return balance - sum(float(o['101']) * int(o['102']) for o in self.orders()
                             if o['151'] == 'B' and o['104'] == 'Q')

    def do_501(self, fields, reply):
        account = self.need()
        try:
            side, price, quantity = fields['151'], float(fields['101']), int(fields['102'])
        except (KeyError, ValueError):
            raise GatewayError(32)
        if side not in ('B', 'S') or price <= 0 or quantity <= 0:
            raise GatewayError(32)
        if side == 'B' and price * quantity > self.available():
            raise GatewayError(33)
        if side == 'S' and quantity > account['holdings'].get(fields.get('150'), 0):
            raise GatewayError(34)
        order = {'100': str(len(ORDERS) + 1), '150': fields.get('150'), '153': DATA['stocks'].get(fields.get('150'), ''),
                 '101': fields['101'], '102': fields['102'], '103': '0', '151': side, '104': 'Q',
                 '105': time.strftime('%Y%m%d%H%M%S'), '152': fields.get('152', ''), 'login_id': account['login_id']}
        ORDERS.append(order)
        reply['fields'] = {'100': order['100'], '104': 'Q'}

    def do_502(self, fields, reply):
        o = self.open_order(fields)
        o['102'], o['101'] = fields.get('102', o['102']), fields.get('101', o['101'])
        reply['fields'] = {'100': o['100'], '104': o['104']}

    def do_503(self, fields, reply):
        o = self.open_order(fields)
        o['104'] = 'C'
        reply['fields'] = {'100': o['100'], '104': o['104']}

    def do_504(self, fields, reply):
        self.need()
        reply['rows'] = [{k: v for k, v in o.items() if k != 'login_id'} for o in self.orders()]

    def do_505(self, fields, reply):
        reply['fields'] = {k: v for k, v in self.order(fields).items() if k != 'login_id'}

    def do_506(self, fields, reply):
        if self.verified:
            reply['fields'] = {'201': str(next(iter(self.account['cash'].values()))), '202': str(self.available()),
                               '107': str(sum(o['104'] == 'Q' for o in self.orders()))}

    def do_507(self, fields, reply):
        cash = self.need()['cash']
        rows = [{'200': c, '201': str(b), '202': str(b)} for c, b in cash.items()]
        rows[0]['202'] = str(self.available())
        if len(rows) == 1:
            reply['fields'] = rows[0]
        else:
            reply['type'], reply['rows'] = 508, rows

    def do_509(self, fields, reply):
        holdings = self.need()['holdings']
        if not holdings:
            raise GatewayError(130)
        reply['rows'] = [{'150': s, '153': DATA['stocks'].get(s, ''), '102': str(q)} for s, q in holdings.items()]

    def do_513(self, fields, reply):
        account = self.need()
        if fields.get('300') != account['password']:
            raise GatewayError(72)
        account['password'] = fields.get('301')

    def do_603(self, fields, reply):
        reply['fields'] = {'80': self.need()['bcan']}

    def do_1000(self, fields, reply):
        session = fields.get('54')
        HEARTBEATS[session] = HEARTBEATS.get(session, 0) + 1
        say('HEARTBEAT %s %d' % (session, HEARTBEATS[session]))


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


if __name__ == '__main__':
    server = Server(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Connection)
    say('port %d' % server.server_address[1])
    server.serve_forever()
