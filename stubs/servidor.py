"""Stand-in for the app's server, which can't be had here: what Red.kt calls, state in memory.
python3 stubs/servidor.py [puerto]  (8080 when not given), on 127.0.0.1."""
import json, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

GRUPOS = ("clientes", "solicitudes", "visitas", "promesas")
PROMOTORES = {
    "ana": {"password": "ana123", "nombre": "Ana Lopez", "clientes": [{"id": "c-ana-1", "nombre": "Maria Perez"}]},
    "luis": {"password": "luis123", "nombre": "Luis Mora", "clientes": [{"id": "c-luis-1", "nombre": "Carmen Diaz"}]},
}
for p in PROMOTORES.values():
    p.update(solicitudes=[], visitas=[], promesas=[])
TOKENS = {}


class Manejador(BaseHTTPRequestHandler):
    def responder(self, codigo, cuerpo):
        self.send_response(codigo)
        self.end_headers()
        self.wfile.write(json.dumps(cuerpo).encode())

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
        ruta = (self.command, self.path)
        if ruta == ("POST", "/auth/login"):
            p = PROMOTORES.get(body.get("usuario"))
            if not p or p["password"] != body.get("password"):
                return self.responder(401, {"error": "Usuario o clave incorrectos"})
            token = secrets.token_hex(16)
            TOKENS[token] = p
            return self.responder(200, {"token": token, "nombre": p["nombre"]})
        if ruta not in (("GET", "/campo/paquete"), ("POST", "/campo/sync")):
            return self.responder(404, {"error": "No encontrado"})
        p = TOKENS.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if not p:
            return self.responder(401, {"error": "Token invalido"})
        if self.command == "GET":
            return self.responder(200, {"nombre": p["nombre"], **{g: p[g] for g in GRUPOS}})
        res = {g: [] for g in GRUPOS}
        for g in GRUPOS:
            for payload in body.get(g) or []:
                uuid = payload.get("offline_uuid")
                nuevo = all(r.get("offline_uuid") != uuid for r in p[g])
                if g == "clientes":
                    error = nuevo and not str(payload.get("nombre") or "").strip() and "nombre requerido"
                else:
                    error = nuevo and payload.get("cliente") not in {c["id"] for c in p["clientes"]} and "cliente desconocido"
                if nuevo and not error:
                    p[g].append(dict(payload, id=uuid) if g == "clientes" else payload)
                res[g].append({"offlineUuid": uuid, "ok": not error, **({"error": error} if error else {})})
        self.responder(200, res)

    do_GET = do_POST


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if sys.argv[1:] else 8080), Manejador).serve_forever()
