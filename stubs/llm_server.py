#!/usr/bin/env python3
"""Stand-in for an LLM server (no real one can run here).

Speaks the HTTP that the program's providers use: OpenAI-compatible GET /v1/models and streaming
POST /v1/chat/completions, Anthropic streaming POST /v1/messages, Ollama GET /api/tags. Replies are
computed from the request:
- after a tool result it reports that result ("Tool result: ...");
- "call <tool> {json}" in the user text calls that tool, if the request offers it;
- "think" in the text (or Anthropic thinking enabled) streams thinking first;
- "rate limit" in the text answers 429 with Retry-After: 1 the first time that text is sent;
- otherwise it repeats the text ("You said: ...").
A model whose name contains "strict" refuses max_tokens (400) and asks for max_completion_tokens.
Usage: llm_server.py [port] [host] [model-name]
"""
import json, re, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 11434
HOST = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
MODELS = [sys.argv[3]] if len(sys.argv) > 3 else ["stand-in", "stand-in-notools", "stand-in-strict"]
seen_rate_limited = set()
lock = threading.Lock()


def text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "\n".join(b.get("text", "") for b in content if isinstance(b, dict) and b.get("type") == "text")
    return ""


def plan(last_role, last_text, tool_result, tool_names, thinking):
    """What to answer: (thinking text, reply text, tool call or None, rate-limited?)."""
    if tool_result is not None:
        return None, "Tool result: " + tool_result[:400], None, False
    with lock:
        if "rate limit" in last_text.lower() and last_text not in seen_rate_limited:
            seen_rate_limited.add(last_text)
            return None, None, None, True
    think = ("Thinking about: " + last_text[:200]) if thinking or re.search(r"\bthink", last_text, re.I) else None
    m = re.search(r"\bcall (\S+)", last_text)
    if m and m.group(1) in tool_names:
        start = last_text.find("{", m.end())
        args = last_text[start:last_text.rfind("}") + 1] if start >= 0 else "{}"
        return think, None, (m.group(1), args), False
    return think, "You said: " + last_text, None, False


def chunks(text):
    return re.findall(r"\S+\s*|\s+", text)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def send_json(self, code, obj, headers=None):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def start_sse(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()

    def event(self, obj, name=None):
        prefix = f"event: {name}\n" if name else ""
        self.wfile.write((prefix + "data: " + (obj if isinstance(obj, str) else json.dumps(obj)) + "\n\n").encode())
        self.wfile.flush()

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if path.endswith("/models"):
            self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS]})
        elif path.endswith("/api/tags"):
            self.send_json(200, {"models": [{"name": m, "capabilities": ["completion"] + ([] if "notools" in m else ["tools"])} for m in MODELS]})
        else:
            self.send_json(404, {"error": {"message": "not found: " + path}})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        path = self.path.split("?")[0].rstrip("/")
        if path.endswith("/chat/completions"):
            self.openai(body)
        elif path.endswith("/messages"):
            self.anthropic(body)
        else:
            self.send_json(404, {"error": {"message": "not found: " + path}})

    def rate_limited(self):
        self.send_json(429, {"error": {"message": "Rate limit reached"}}, {"Retry-After": "1"})

    def openai(self, body):
        model = body.get("model", "")
        if "strict" in model and "max_tokens" in body:
            return self.send_json(400, {"error": {"message": "Unsupported parameter: 'max_tokens' is not supported with this model. Use 'max_completion_tokens' instead."}})
        messages = body.get("messages", [])
        last = messages[-1] if messages else {"role": "user", "content": ""}
        last_user = next((m for m in reversed(messages) if m.get("role") == "user"), {"content": ""})
        tool_result = text_of(last.get("content")) if last.get("role") == "tool" else None
        tools = [t["function"]["name"] for t in body.get("tools", [])]
        think, reply, call, limited = plan(last.get("role"), text_of(last_user.get("content")), tool_result, tools, False)
        if limited:
            return self.rate_limited()
        self.start_sse()
        base = {"id": "chatcmpl-stand-in", "object": "chat.completion.chunk", "model": model}
        def delta(d, finish=None):
            self.event(dict(base, choices=[{"index": 0, "delta": d, "finish_reason": finish}]))
        for part in chunks(think or ""):
            delta({"reasoning_content": part})
        for part in chunks(reply or ""):
            delta({"content": part})
        if call:
            delta({"tool_calls": [{"index": 0, "id": "call_1", "type": "function", "function": {"name": call[0], "arguments": ""}}]})
            delta({"tool_calls": [{"index": 0, "function": {"arguments": call[1]}}]})
        delta({}, "tool_calls" if call else "stop")
        prompt = len(json.dumps(messages)) // 4
        self.event(dict(base, choices=[], usage={"prompt_tokens": prompt, "completion_tokens": len(reply or "") // 4 + 1}))
        self.event("[DONE]")

    def anthropic(self, body):
        messages = body.get("messages", [])
        last = messages[-1] if messages else {"role": "user", "content": ""}
        content = last.get("content")
        blocks = content if isinstance(content, list) else [{"type": "text", "text": content or ""}]
        results = [b for b in blocks if b.get("type") == "tool_result"]
        tool_result = text_of(results[-1].get("content")) if results else None
        texts = [b.get("text", "") for b in blocks if b.get("type") == "text"]
        tools = [t["name"] for t in body.get("tools", [])]
        thinking = (body.get("thinking") or {}).get("type") == "enabled"
        think, reply, call, limited = plan("user", texts[-1] if texts else "", tool_result, tools, thinking)
        if limited:
            return self.rate_limited()
        self.start_sse()
        prompt = len(json.dumps(messages)) // 4
        self.event({"type": "message_start", "message": {"id": "msg_stand_in", "role": "assistant", "model": body.get("model"), "usage": {"input_tokens": prompt, "output_tokens": 1}}}, "message_start")
        index = 0
        if think:
            self.event({"type": "content_block_start", "index": index, "content_block": {"type": "thinking", "thinking": ""}}, "content_block_start")
            for part in chunks(think):
                self.event({"type": "content_block_delta", "index": index, "delta": {"type": "thinking_delta", "thinking": part}}, "content_block_delta")
            self.event({"type": "content_block_stop", "index": index}, "content_block_stop")
            index += 1
        if reply:
            self.event({"type": "content_block_start", "index": index, "content_block": {"type": "text", "text": ""}}, "content_block_start")
            for part in chunks(reply):
                self.event({"type": "content_block_delta", "index": index, "delta": {"type": "text_delta", "text": part}}, "content_block_delta")
            self.event({"type": "content_block_stop", "index": index}, "content_block_stop")
            index += 1
        if call:
            self.event({"type": "content_block_start", "index": index, "content_block": {"type": "tool_use", "id": "toolu_1", "name": call[0], "input": {}}}, "content_block_start")
            self.event({"type": "content_block_delta", "index": index, "delta": {"type": "input_json_delta", "partial_json": call[1]}}, "content_block_delta")
            self.event({"type": "content_block_stop", "index": index}, "content_block_stop")
        self.event({"type": "message_delta", "delta": {"stop_reason": "tool_use" if call else "end_turn"}, "usage": {"output_tokens": len(reply or "") // 4 + 1}}, "message_delta")
        self.event({"type": "message_stop"}, "message_stop")


if __name__ == "__main__":
    ThreadingHTTPServer((HOST, PORT), Handler).serve_forever()
