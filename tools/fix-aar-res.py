#!/usr/bin/env python3
"""Make AAR res/ trees digestible by Debian's aapt (v1). Usage: fix-aar-res.py SRC_RES DST_RES FRAMEWORK_ATTRS_FILE
 - <macro name=X>V</macro> (aapt2-only): dropped, and every @macro/X replaced by V
 - <id name=X/> in values: -> <item type="id" name=X/>
 - <attr format=".." name="android:X"/> inside declare-styleable: format dropped"""
import os,re,sys,shutil
src,dst=sys.argv[1],sys.argv[2]
if os.path.exists(dst): shutil.rmtree(dst)
shutil.copytree(src,dst)
# framework-res.apk from Debian is API 29: drop qualifier dirs for newer API levels (-v30 and up)
for d in os.listdir(dst):
    m=re.search(r'-v(\d+)(-|$)',d)
    if m and int(m.group(1))>29: shutil.rmtree(os.path.join(dst,d))
macros={}; ids=set()
FW=set(open(sys.argv[3]).read().split())
MAC=re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>\s*\n?')
for root,_,fs in os.walk(dst):
    for f in fs:
        if f.endswith('.xml') and os.path.basename(root).startswith('values'):
            p=os.path.join(root,f); s=open(p,encoding='utf-8').read()
            for m in MAC.finditer(s): macros[m.group(1)]=m.group(2).strip()
for root,_,fs in os.walk(dst):
    for f in fs:
        if not f.endswith('.xml'): continue
        p=os.path.join(root,f); s=open(p,encoding='utf-8').read(); o=s
        s=MAC.sub('\n',s)
        s=re.sub(r'@macro/([\w.]+)',lambda m:macros.get(m.group(1),m.group(0)),s)
        if os.path.basename(root).startswith('values'):
            s=re.sub(r'<id name="([^"]+)"\s*/>',r'<item type="id" name="\1"/>',s)
            s=re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>',r'<attr name="\1"/>',s)
            # attrs of newer platforms (android:lStar...) are unknown to the API-29 framework-res.apk
            s=re.sub(r'\s*<attr name="android:(\w+)"\s*/>',lambda m: m.group(0) if m.group(1) in FW else '',s)
            s=re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',r'<item name="\1" type="dimen" format="fraction">\2</item>',s)
        ids.update(re.findall(r'@\+?id/([\w.]+)',s))
        if s!=o: open(p,'w',encoding='utf-8').write(s)
# aapt1 wants every @id/x declared somewhere: declare all ids seen
os.makedirs(os.path.join(dst,'values'),exist_ok=True)
with open(os.path.join(dst,'values','zz_fix_ids.xml'),'w') as fo:
    fo.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'+''.join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids))+'</resources>\n')
