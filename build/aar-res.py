#!/usr/bin/env python3
"""Resource helper for build/aapt.sh (Debian's aapt v1 can't read what aapt2 wrote into the AARs).
  aar-res.py sanitize AAR_DIR OUT_DIR   copies each AAR's res/ into OUT_DIR/<name>/, rewritten for aapt v1,
                                        and prints "<name> <package>" for each library with resources
  aar-res.py rjava AAR_DIR APP_R_TXT OUT_DIR   writes each library's R.java (its own R.txt symbols, with the
                                        ids that aapt gave the app) for the library classes to find"""
import os, re, shutil, sys

LOCALE = re.compile(r'^([a-z]{2,3}|b\+.*|r[A-Z]{2}|mcc\d+|mnc\d+)$')

def keep_dir(name):
    quals = name.split('-')[1:]
    for q in quals:
        if LOCALE.match(q):
            return False
        m = re.match(r'^v(\d+)$', q)
        if m and int(m.group(1)) > 30:
            return False
    return True

def fix_values(text):
    text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def styleable(m):
        body, seen, out = m.group(2), set(), []
        for attr in re.findall(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', body, re.S):
            name = re.search(r'name="([^"]+)"', attr).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name.startswith('android:'):
                attr = re.sub(r'\s+format="[^"]*"', '', attr)
            out.append(attr)
        return m.group(1) + '\n    ' + '\n    '.join(out) + '\n  </declare-styleable>'
    text = re.sub(r'(<declare-styleable\b[^>]*>)(.*?)</declare-styleable>', styleable, text, flags=re.S)
    return text, macros

def sanitize(aar_dir, out_dir):
    macros = {}
    for name in sorted(os.listdir(aar_dir)):
        res = os.path.join(aar_dir, name, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dst = os.path.join(out_dir, name)
        shutil.rmtree(dst, ignore_errors=True)
        for sub in os.listdir(res):
            if not keep_dir(sub):
                continue
            for f in os.listdir(os.path.join(res, sub)):
                src = os.path.join(res, sub, f)
                os.makedirs(os.path.join(dst, sub), exist_ok=True)
                if f.endswith('.xml'):
                    text = open(src, encoding='utf-8').read()
                    if sub.startswith('values'):
                        text, found = fix_values(text)
                        macros.update(found)
                    open(os.path.join(dst, sub, f), 'w', encoding='utf-8').write(text)
                else:
                    shutil.copy(src, os.path.join(dst, sub, f))
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, name, 'AndroidManifest.xml')).read()).group(1)
        print(name, pkg)
    # second pass: macro references; @id/x used before (or without) its @+id/x declares it
    files = [os.path.join(r, f) for r, _, fs in os.walk(out_dir) for f in fs if f.endswith('.xml')]
    for p in files:
        text = open(p, encoding='utf-8').read()
        new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if '/values' not in p:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(p, 'w', encoding='utf-8').write(new)

def rjava(aar_dir, app_r, out_dir):
    ids, arrays = {}, {}
    for line in open(app_r):
        parts = line.split(None, 3)
        if parts[0] == 'int[]':
            arrays[parts[2]] = parts[3].strip()
        else:
            ids[(parts[1], parts[2])] = parts[3].strip()
    for name in sorted(os.listdir(aar_dir)):
        rtxt = os.path.join(aar_dir, name, 'R.txt')
        if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, name, 'AndroidManifest.xml')).read()).group(1)
        types = {}
        for line in open(rtxt):
            parts = line.split(None, 3)
            if len(parts) < 3:
                continue
            kind, typ, sym = parts[0], parts[1], parts[2]
            if kind == 'int[]':
                if sym in arrays:
                    types.setdefault(typ, []).append('public static int[] %s = %s;' % (sym, arrays[sym]))
            elif (typ, sym) in ids:
                types.setdefault(typ, []).append('public static int %s = %s;' % (sym, ids[(typ, sym)]))
        d = os.path.join(out_dir, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as out:
            out.write('package %s;\n\npublic final class R {\n' % pkg)
            for typ, fields in types.items():
                out.write('  public static final class %s {\n    %s\n  }\n' % (typ, '\n    '.join(fields)))
            out.write('}\n')

if __name__ == '__main__':
    if sys.argv[1] == 'sanitize':
        sanitize(sys.argv[2], sys.argv[3])
    else:
        rjava(sys.argv[2], sys.argv[3], sys.argv[4])
