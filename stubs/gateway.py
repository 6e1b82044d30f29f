#!/usr/bin/env python3
"""Stand-in for the gateway server that TorvarixApi talks to (the real one can't be had here);
for local runs and tests only.

    python3 stubs/gateway.py --port 8765 --accounts stubs/accounts.json \
        [--token-ttl SECONDS (default 300)] [--sign-after POLLS (default 2)]

Binds 127.0.0.1 only (--port 0 picks a free port) and prints one line
"gateway listening on http://127.0.0.1:<port>". All state lives in memory; standard library only.
"""
import argparse
import base64
import hashlib
import hmac
import itertools
import json
import re
import secrets
import sys
import threading
import time
import zlib
from datetime import datetime
from decimal import ROUND_HALF_UP, Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

PIN_RE = re.compile(r"^[A-Z]\d{9}[A-Z]$")
CENT = Decimal("0.01")
MODES = ("TEST", "LIVE")


class ApiError(Exception):
    """An error answer: a list of messages gives {"errors": [...]}, a string gives {"detail": ...}."""

    def __init__(self, status, detail=None, messages=None):
        super().__init__(detail or "; ".join(messages or []))
        self.status = status
        self.body = ({"errors": [{"message": m} for m in messages]} if messages is not None
                     else {"detail": detail})


def invalid(*messages):
    return ApiError(422, messages=list(messages))


def money(d):
    return str(Decimal(d).quantize(CENT, rounding=ROUND_HALF_UP))


def parse_decimal(text):
    """A finite Decimal from a string (commas allowed), or None."""
    try:
        d = Decimal(str(text).replace(",", "").strip())
    except (InvalidOperation, ValueError):
        return None
    return d if d.is_finite() else None


# ---------------------------------------------------------------------------- PDF text reading

WS = b" \t\r\n\f\x00"
DELIMS = b"()<>[]{}/%"
ESCAPES = {ord("n"): b"\n", ord("r"): b"\r", ord("t"): b"\t", ord("b"): b"\b", ord("f"): b"\f"}


def pdf_streams(data):
    """Yield the decoded bytes of each stream: FlateDecode ones inflated, unfiltered ones as is."""
    for m in re.finditer(rb"stream\r?\n", data):
        if data[max(0, m.start() - 3):m.start()] == b"end":
            continue
        head = data[data.rfind(b"obj", 0, m.start()):m.start()]
        end = data.find(b"endstream", m.end())
        if end < 0:
            continue
        raw = data[m.end():end]
        if re.search(rb"/Subtype\s*/Image|/Length[123]\b|/Type\s*/(XRef|ObjStm)", head):
            continue
        filters = re.findall(rb"/(\w+Decode)\b", head)
        if not filters:
            yield raw
        elif filters == [b"FlateDecode"]:
            try:
                yield zlib.decompressobj().decompress(raw)
            except zlib.error:
                continue


def pdf_tokens(s):
    """Tokens of a content stream: ("str", bytes), ("num", float), ("name", str), ("op", str)."""
    i, n = 0, len(s)
    while i < n:
        c = s[i]
        if c in WS:
            i += 1
        elif c == ord("%"):
            while i < n and s[i] not in b"\r\n":
                i += 1
        elif c == ord("("):
            out, depth, i = bytearray(), 1, i + 1
            while i < n:
                c = s[i]
                if c == ord("\\") and i + 1 < n:
                    e = s[i + 1]
                    if e in ESCAPES:
                        out += ESCAPES[e]; i += 2
                    elif 0x30 <= e <= 0x37:
                        j = i + 1
                        while j < min(i + 4, n) and 0x30 <= s[j] <= 0x37:
                            j += 1
                        out.append(int(s[i + 1:j], 8) & 0xFF); i = j
                    elif e in b"\r\n":
                        i += 3 if s[i + 1:i + 3] == b"\r\n" else 2
                    else:
                        out.append(e); i += 2
                    continue
                if c == ord("("):
                    depth += 1
                elif c == ord(")"):
                    depth -= 1
                    if depth == 0:
                        i += 1
                        break
                out.append(c); i += 1
            yield "str", bytes(out)
        elif s[i:i + 2] in (b"<<", b">>"):
            yield "op", s[i:i + 2].decode(); i += 2
        elif c == ord("<"):
            j = s.find(b">", i)
            j = n if j < 0 else j
            hexd = re.sub(rb"[^0-9A-Fa-f]", b"", s[i + 1:j])
            yield "str", bytes.fromhex((hexd + b"0" * (len(hexd) % 2)).decode()); i = j + 1
        elif c in b"[]{}>":
            yield "op", chr(c); i += 1
        else:
            j = i + 1
            while j < n and s[j] not in WS and s[j] not in DELIMS:
                j += 1
            word = s[i:j].decode("latin-1"); i = j
            if word.startswith("/"):
                yield "name", word[1:]
            elif re.fullmatch(r"[+-]?(\d+\.?\d*|\.\d+)", word):
                yield "num", float(word)
            else:
                yield "op", word
                if word == "ID":  # inline image data: skip to EI
                    m = re.compile(rb"\sEI(?=[\s]|$)").search(s, i)
                    i = m.end() if m else n


def content_lines(stream):
    """Text lines of one content stream: shown strings grouped by baseline, top to bottom."""
    frags, stack, arr = [], [], None
    x = y = lx = ly = 0.0
    sx = sy = 1.0
    leading = 0.0

    def show(text):
        frags.append((-round(y, 1), x, len(frags), text))

    for kind, val in pdf_tokens(stream):
        if kind == "op" and val == "[":
            arr = []
        elif kind == "op" and val == "]" and arr is not None:
            stack.append(arr); arr = None
        elif kind != "op":
            (arr if arr is not None else stack).append(val)
        else:
            nums = [v for v in stack if isinstance(v, float)]
            strs = [v for v in stack if isinstance(v, bytes)]
            if val == "BT":
                x = y = lx = ly = 0.0; sx = sy = 1.0
            elif val == "Tm" and len(nums) >= 6:
                sx, sy = nums[-6], nums[-3]
                x, y = lx, ly = nums[-2], nums[-1]
            elif val in ("Td", "TD") and len(nums) >= 2:
                lx += nums[-2] * sx; ly += nums[-1] * sy; x, y = lx, ly
                if val == "TD":
                    leading = -nums[-1]
            elif val == "TL" and nums:
                leading = nums[-1]
            elif val in ("T*", "'", '"'):
                ly -= leading * sy; x, y = lx, ly
                if val != "T*" and strs:
                    show(strs[-1].decode("cp1252", "replace"))
            elif val == "Tj" and strs:
                show(strs[-1].decode("cp1252", "replace"))
            elif val == "TJ" and stack and isinstance(stack[-1], list):
                text = ""
                for part in stack[-1]:
                    if isinstance(part, bytes):
                        text += part.decode("cp1252", "replace")
                    elif part <= -200:
                        text += " "
                show(text)
            stack = []
    lines = {}
    for key, _x, _seq, text in sorted(frags):
        lines.setdefault(key, []).append(text)
    return [re.sub(r"\s+", " ", " ".join(parts)).strip() for parts in lines.values()]


def pdf_lines(data):
    lines = []
    for stream in pdf_streams(data):
        try:
            lines += [line for line in content_lines(stream) if line]
        except Exception:  # a stream that is not page content (font, binary) is skipped
            continue
    return lines


AMOUNT_RE = re.compile(r"(?<![\w.])\d[\d,]*(?:\.\d+)?(?![\w%])")


def amount_on_line(lines, label):
    """The last amount on the first line starting with label (case-insensitive), or None."""
    for line in lines:
        if line.lower().startswith(label.lower()):
            found = AMOUNT_RE.findall(line[len(label):])
            if found:
                return parse_decimal(found[-1])
    return None


# ---------------------------------------------------------------------------- multipart

def parse_multipart(content_type, body):
    """{name: (filename or None, headers, bytes)} from a multipart/form-data body."""
    m = re.search(r'boundary=(?:"([^"]+)"|([^;\s]+))', content_type or "")
    if not m:
        raise invalid("Expected a multipart/form-data body with a boundary.")
    delim = b"\r\n--" + (m.group(1) or m.group(2)).encode("latin-1")
    parts = {}
    for chunk in (b"\r\n" + body).split(delim)[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, content = chunk.partition(b"\r\n\r\n")
        headers = {}
        for line in head.decode("latin-1").split("\r\n"):
            if ":" in line:
                k, v = line.split(":", 1)
                headers.setdefault(k.strip().lower(), []).append(v.strip())
        disp = "; ".join(headers.get("content-disposition", []))
        params = {k.lower(): (q if q or not u else u)
                  for k, q, u in re.findall(r'(\w+)=(?:"([^"]*)"|([^;\s]*))', disp)}
        if "name" in params:
            parts[params["name"]] = (params.get("filename"), headers, content)
    return parts


# ---------------------------------------------------------------------------- the gateway

class Gateway:
    def __init__(self, accounts, token_ttl, sign_after, rotate_refresh=False):
        self.lock = threading.Lock()
        self.accounts, self.ttl, self.sign_after = accounts, token_ttl, max(1, sign_after)
        self.rotate_refresh = rotate_refresh
        self.base = ""
        self.businesses = {}  # business id -> business dict (own businesses and clients)
        for acc in accounts:
            acc["business"].setdefault("items", acc.get("items", []))  # own items sit on the account
            self.businesses[acc["business"]["id"]] = acc["business"]
            for c in acc.get("clients", []):
                c["id"] = c["tenant_id"]
                self.businesses[c["id"]] = c
        self.access, self.refresh = {}, {}  # token -> (account, expires at) / refresh -> account
        self.devices, self.device_logs = {}, {}  # (account id, device id) -> hello / [entries]
        self.keys, self.recipes = {}, {}  # business id -> [key] / {issuer: recipe}
        self.sales, self.uploads, self.used_numbers = {}, {}, {}
        self.invoice_counters = {}
        self.ids = {k: itertools.count(1) for k in ("sale", "line", "upload", "key")}
        self.secret = secrets.token_bytes(32)

    # -- auth ---------------------------------------------------------------------------------
    def issue(self, account):
        token = secrets.token_urlsafe(24)
        self.access[token] = (account, time.monotonic() + self.ttl)
        return token

    def login(self, req):
        body = req.json()
        email, password = str(body.get("email") or ""), str(body.get("password") or "")
        for acc in self.accounts:
            if acc["email"].lower() == email.strip().lower() and \
                    hmac.compare_digest(acc["password"].encode(), password.encode()):
                refresh = secrets.token_urlsafe(32)
                self.refresh[refresh] = acc
                return 200, {"access_token": self.issue(acc), "refresh_token": refresh,
                             "expires_in": self.ttl}
        raise ApiError(401, messages=["Wrong e-mail or password."])

    def refresh_token(self, req):
        token = str(req.json().get("refresh_token") or "")
        acc = self.refresh.get(token)
        if acc is None:
            raise ApiError(401, "Refresh token not recognised")
        if self.rotate_refresh:  # a used refresh token is retired and a new one issued
            del self.refresh[token]
            token = secrets.token_urlsafe(32)
            self.refresh[token] = acc
        return 200, {"access_token": self.issue(acc), "refresh_token": token, "expires_in": self.ttl}

    def authenticate(self, req):
        header = req.headers.get("Authorization") or ""
        token = header[7:].strip() if header.lower().startswith("bearer ") else ""
        found = self.access.get(token)
        if not found:
            raise ApiError(401, "Not signed in")
        if time.monotonic() >= found[1]:
            raise ApiError(401, "Token expired")
        req.account = found[0]
        req.acting = found[0]["business"]
        tenant = (req.headers.get("X-Act-Tenant") or "").strip()
        if tenant:
            clients = {str(c["tenant_id"]): c for c in found[0].get("clients", [])}
            if tenant not in clients:
                raise ApiError(403, f"Not allowed to act for tenant {tenant}")
            req.acting = clients[tenant]

    def own_business(self, account, business_id):
        for b in [account["business"]] + account.get("clients", []):
            if str(b["id"]) == str(business_id):
                return b
        raise ApiError(404, "Business not found")

    # -- account, business, items ---------------------------------------------------------------
    def me(self, req):
        acc = req.account
        return 200, {"id": acc["id"], "email": acc["email"],
                     "roles": ["agent"] if acc.get("clients") else ["owner"],
                     "business_id": req.acting["id"]}

    def info(self, req):
        b = req.acting
        return 200, {"id": b["id"], "name": b["name"], "tax_pin": b["tax_pin"], "mode": b["mode"]}

    def items(self, req):
        fields = ("id", "name", "unit_price", "tax_type_code", "sellable", "status")
        return 200, {"items": [{k: it.get(k) for k in fields} for it in req.acting.get("items", [])]}

    def clients(self, req):
        return 200, {"clients": [{"tenant_id": c["tenant_id"], "name": c["name"],
                                  "tax_pin": c["tax_pin"], "mode": c["mode"]}
                                 for c in req.account.get("clients", [])]}

    # -- devices ----------------------------------------------------------------------------------
    def device_hello(self, req):
        hello = req.json()
        if any(not isinstance(v, str) for v in hello.values()):
            raise invalid("Every device field must be a string.")
        if not hello.get("device_id"):
            raise invalid("device_id is required.")
        key = (req.account["id"], hello["device_id"])
        status = 200 if key in self.devices else 201
        self.devices[key] = dict(hello, business_id=req.acting["id"])
        return status, {}

    def device_log(self, req):
        body = req.json()
        missing = [f"{f} is required." for f in ("device_id", "kind", "body")
                   if not isinstance(body.get(f), str) or (f != "body" and not body.get(f))]
        if missing:
            raise invalid(*missing)
        self.device_logs.setdefault((req.account["id"], body["device_id"]), []).append(
            {"kind": body["kind"], "body": body["body"], "at": time.time()})
        return 200, {}

    # -- admin keys and modes ---------------------------------------------------------------------
    def admin_keys(self, req):
        out = []
        for b in [req.account["business"]] + req.account.get("clients", []):
            keys = [{k: key[k] for k in ("id", "mode", "masked", "state", "in_use")}
                    for key in self.keys.get(b["id"], [])]
            out.append({"business_id": b["id"], "name": b["name"], "tax_pin": b["tax_pin"],
                        "mode": b["mode"], "keys": keys})
        return 200, out

    def add_key(self, req):
        body = req.json()
        b = self.own_business(req.account, body.get("business_id"))
        mode, api_key = body.get("mode"), body.get("api_key")
        errors = []
        if mode not in MODES:
            errors.append("mode must be TEST or LIVE.")
        if not isinstance(api_key, str) or len(api_key) < 8:
            errors.append("api_key must be at least 8 characters.")
        if errors:
            raise invalid(*errors)
        keys = self.keys.setdefault(b["id"], [])
        for k in keys:
            if k["mode"] == mode:
                k["in_use"] = False
        keys.append({"id": next(self.ids["key"]), "mode": mode, "state": "active", "in_use": True,
                     "masked": api_key[:3] + "…" + api_key[-4:], "secret": api_key})
        return 201, {}

    def set_mode(self, req):
        b = self.own_business(req.account, req.match.group(1))
        mode = req.json().get("mode")
        if mode not in MODES:
            raise invalid("mode must be TEST or LIVE.")
        b["mode"] = mode
        return 200, {}

    # -- sales --------------------------------------------------------------------------------
    def new_sale(self, business, number, device_id, lines, total, customer_tin=None, tax=None):
        sale_id = next(self.ids["sale"])
        sale = {"id": sale_id, "trader_invoice_number": number, "status": "ACCEPTED",
                "total_amount": money(total),
                "taxable_amount": money(total - tax) if tax is not None else None,
                "tax_amount": money(tax) if tax is not None else None,
                "receipt_signature": None, "internal_data": None, "torvarix_url": None,
                "offline_url": f"{self.base}/offline/{number}", "invoice_number": None,
                "receipt_number": None, "scu_id": None, "lines": lines}
        self.sales[sale_id] = {"sale": sale, "business_id": business["id"], "polls": 0,
                               "customer_tin": customer_tin, "device_id": device_id}
        self.used_numbers.setdefault(business["id"], set()).add(number)
        return sale

    def post_sale(self, req):
        body, business = req.json(), req.acting
        errors = []
        number = body.get("trader_invoice_number")
        if not isinstance(number, str) or not number.strip():
            errors.append("trader_invoice_number is required.")
        elif number in self.used_numbers.get(business["id"], set()):
            errors.append(f"trader_invoice_number {number} is already used.")
        if not isinstance(body.get("device_id"), str) or not body["device_id"]:
            errors.append("device_id is required.")
        try:
            datetime.fromisoformat(str(body.get("sale_date")).replace("Z", "+00:00"))
        except ValueError:
            errors.append("sale_date must be an ISO date.")
        tin = body.get("customer_tin") or None
        if tin is not None and not isinstance(tin, str):
            errors.append("customer_tin must be a string.")
        raw_lines = body.get("lines")
        if not isinstance(raw_lines, list) or not raw_lines:
            errors.append("A sale needs at least one line.")
            raw_lines = []
        items = {it["id"]: it for it in business.get("items", [])}
        lines, total = [], Decimal(0)
        for n, line in enumerate(raw_lines, 1):
            line = line if isinstance(line, dict) else {}
            item = items.get(line.get("item_id"))
            qty, price = parse_decimal(line.get("quantity")), parse_decimal(line.get("unit_price"))
            if item is None:
                errors.append(f"Line {n}: item {line.get('item_id')} is not a known item.")
            elif not item.get("sellable", True):
                errors.append(f"Line {n}: item {item['id']} is not for sale.")
            if qty is None or qty <= 0:
                errors.append(f"Line {n}: quantity must be a positive number.")
            if price is None or price < 0:
                errors.append(f"Line {n}: unit_price must be a number of zero or more.")
            if item is not None and qty is not None and qty > 0 and price is not None and price >= 0:
                line_total = (qty * price).quantize(CENT, rounding=ROUND_HALF_UP)
                total += line_total
                lines.append({"id": next(self.ids["line"]), "name": item["name"],
                              "quantity": str(line.get("quantity")).strip(),
                              "unit_price": money(price), "line_total": money(line_total)})
        if errors:
            raise invalid(*errors)
        return 201, self.new_sale(business, number, body["device_id"], lines, total, tin)

    def polled_sale(self, req):
        rec = self.sales.get(int(req.match.group(1)))
        if rec is None or rec["business_id"] != req.acting["id"]:
            raise ApiError(404, "Sale not found")
        rec["polls"] += 1
        sale = rec["sale"]
        if sale["status"] == "ACCEPTED" and rec["polls"] >= self.sign_after:
            tin = rec["customer_tin"]
            if tin and not PIN_RE.match(tin):
                sale["status"] = "FAILED"
            else:
                pin = self.businesses[rec["business_id"]]["tax_pin"]
                text = f"{pin}|{sale['id']}|{sale['trader_invoice_number']}|{sale['total_amount']}"
                sig = hmac.new(self.secret, text.encode(), hashlib.sha256).hexdigest().upper()[:32]
                count = self.invoice_counters.get(rec["business_id"], 0) + 1
                self.invoice_counters[rec["business_id"]] = count
                sale.update(status="SIGNED", receipt_signature=sig, invoice_number=count,
                            receipt_number=sale["id"], scu_id="SCU-STUB-0001",
                            internal_data=base64.b32encode(
                                hashlib.sha256(text.encode()).digest()[:15]).decode(),
                            torvarix_url=f"{self.base}/verify/{sale['id']}?sig={sig}")
        return sale

    def get_sale(self, req):
        return 200, self.polled_sale(req)

    def get_receipt(self, req):
        sale = self.polled_sale(req)
        signed = sale["status"] == "SIGNED"
        return 200, {"signed": signed, "sale": sale,
                     "qr_target": sale["torvarix_url"] if signed else sale["offline_url"]}

    # -- ingest -------------------------------------------------------------------------------
    def put_recipe(self, req):
        body = req.json()
        if not isinstance(body.get("issuer"), str) or not body["issuer"].strip():
            raise invalid("issuer is required.")
        if not isinstance(body.get("recipe"), str):
            raise invalid("recipe is required.")
        self.recipes.setdefault(req.acting["id"], {})[body["issuer"]] = body["recipe"]
        return 200, {}

    @staticmethod
    def upload_view(up):
        return {k: up[k] for k in ("id", "status", "filename", "sale_id", "findings")}

    def upload(self, req):
        parts = parse_multipart(req.headers.get("Content-Type"), req.body)
        if "document" not in parts:
            raise invalid("A file part named document is required.")
        filename, _, pdf = parts["document"]
        if not pdf.startswith(b"%PDF"):
            raise invalid("The document is not a PDF.")
        device = parts.get("device_id", (None, None, b""))[2].decode("utf-8", "replace")
        up = {"id": next(self.ids["upload"]), "status": "UPLOADED", "sale_id": None,
              "filename": filename or "document.pdf", "findings": [], "pdf": pdf,
              "device_id": device, "business_id": req.acting["id"]}
        self.uploads[up["id"]] = up
        return 201, self.upload_view(up)

    def confirm(self, req):
        up = self.uploads.get(int(req.match.group(1)))
        if up is None or up["business_id"] != req.acting["id"]:
            raise ApiError(404, "Upload not found")
        if up["status"] == "FILED":
            return 200, self.upload_view(up)
        given = req.json().get("filing_amount")
        total = None
        if given is not None:
            total = parse_decimal(given)
            if total is None or total < 0:
                raise invalid("filing_amount must be a number of zero or more.")
        lines = pdf_lines(up["pdf"])
        total = total if total is not None else amount_on_line(lines, "Grand Total")
        if total is None:
            up.update(status="NEEDS_REVIEW", sale_id=None, findings=[{
                "severity": "error", "code": "no_total",
                "message": "No Grand Total line was found on this document; give the amount to file."}])
            return 200, self.upload_view(up)
        name = up["filename"].replace("\\", "/").rsplit("/", 1)[-1]
        number = name.rsplit(".", 1)[0] if "." in name else name
        if number in self.used_numbers.get(up["business_id"], set()):
            raise invalid(f"trader_invoice_number {number} is already used.")
        sale = self.new_sale(req.acting, number, up["device_id"], [], total,
                             tax=amount_on_line(lines, "VAT"))
        up.update(status="FILED", sale_id=sale["id"], findings=[])
        return 200, self.upload_view(up)


ROUTES = [  # method, path pattern, Gateway method, needs a bearer token
    ("POST", r"/v1/auth/login", "login", False),
    ("POST", r"/v1/auth/refresh", "refresh_token", False),
    ("GET", r"/v1/me", "me", True),
    ("GET", r"/v1/torvarix-info", "info", True),
    ("GET", r"/v1/items", "items", True),
    ("GET", r"/v1/admin/clients", "clients", True),
    ("POST", r"/v1/devices", "device_hello", True),
    ("POST", r"/v1/devices/log", "device_log", True),
    ("GET", r"/v1/admin/keys", "admin_keys", True),
    ("POST", r"/v1/admin/keys", "add_key", True),
    ("POST", r"/v1/admin/business/(\d+)/mode", "set_mode", True),
    ("POST", r"/v1/sales", "post_sale", True),
    ("GET", r"/v1/sales/(\d+)", "get_sale", True),
    ("GET", r"/v1/sales/(\d+)/receipt", "get_receipt", True),
    ("POST", r"/v1/ingest/recipes", "put_recipe", True),
    ("POST", r"/v1/ingest", "upload", True),
    ("POST", r"/v1/ingest/(\d+)/confirm", "confirm", True),
]


class Request:
    def __init__(self, headers, body, match):
        self.headers, self.body, self.match = headers, body, match
        self.account = self.acting = None

    def json(self):
        try:
            value = json.loads(self.body or b"{}")
        except ValueError:
            raise invalid("The body is not valid JSON.")
        if not isinstance(value, dict):
            raise invalid("The body must be a JSON object.")
        return value


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    gateway: Gateway = None

    def log_message(self, *args):
        pass

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(out)
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def dispatch(self, method):
        body = self.read_body()
        path = urlsplit(self.path).path.rstrip("/") or "/"
        status, payload = 404, {"detail": "Not found"}
        for m, pattern, name, needs_auth in ROUTES:
            match = re.fullmatch(pattern, path)
            if m != method or not match:
                continue
            req = Request(self.headers, body, match)
            with self.gateway.lock:
                try:
                    if needs_auth:
                        self.gateway.authenticate(req)
                    status, payload = getattr(self.gateway, name)(req)
                except ApiError as e:
                    status, payload = e.status, e.body
                except Exception as e:  # a stub bug: still answer, in the shape raise() reads
                    status, payload = 500, {"detail": f"Stub error: {e!r}"}
            break
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--accounts", required=True)
    ap.add_argument("--token-ttl", type=int, default=300)
    ap.add_argument("--sign-after", type=int, default=2)
    ap.add_argument("--rotate-refresh", action="store_true")
    args = ap.parse_args()
    with open(args.accounts, encoding="utf-8") as f:
        accounts = json.load(f)
    gateway = Gateway(accounts, args.token_ttl, args.sign_after, args.rotate_refresh)
    Handler.gateway = gateway
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    gateway.base = f"http://127.0.0.1:{server.server_address[1]}"
    print(f"gateway listening on {gateway.base}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
